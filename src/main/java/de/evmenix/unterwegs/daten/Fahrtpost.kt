package de.evmenix.unterwegs.daten

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Warteschlange fuer Eintraege an EvmeNix samt ihren Quittungen. Das Ablegen
 * klappt sofort, auch ohne Netz; gesendet wird im Hintergrund, sobald wieder
 * Netz da ist. Die Eintraege liegen im Tresor, die Quittungen als Dateien.
 */
object Fahrtpost {

    private const val ARBEIT = "evmenix-fahrtpost"
    private const val PRAEFIX = "fp_"              // Tresor-Schluessel: fp_<id>
    private const val ORDNER = "fahrtpost"

    /** Legt einen Eintrag in die Warteschlange, plant das Senden.
     *  `parken` schickt eine zweite Quittung an diesen POST (Fahrt + Parken). */
    fun ablegen(
        kontext: Context,
        id: String,
        pfad: String,
        inhalt: JSONObject,
        titel: String,
        monat: String,
        termine: List<Int>,
        quittungen: List<Beleg>,
        parken: Beleg?,
    ) {
        // Receipt files are written before the vault entry, so a pass that sees the entry also
        // finds its files.
        val verzeichnis = File(kontext.filesDir, ORDNER).apply { mkdirs() }
        quittungen.forEachIndexed { i, b ->
            File(verzeichnis, "$id-q$i.${endung(b)}").writeBytes(b.bytes)
        }
        parken?.let { b -> File(verzeichnis, "$id-p.${endung(b)}").writeBytes(b.bytes) }
        val metadaten = JSONObject()
            .put("pfad", pfad)
            .put("inhalt", inhalt)
            .put("titel", titel)
            .put("am", System.currentTimeMillis())
            .put("monat", monat)
            .put("termine", JSONArray(termine))
        // The key is fp_<id>, so storing the same id again overwrites the earlier entry.
        Tresor(kontext).ablegen("$PRAEFIX$id", metadaten.toString())
        planen(kontext)
    }

    /** Alle wartenden Eintraege, aelteste zuerst. */
    fun alle(kontext: Context): List<Wartend> =
        Tresor(kontext).abgelegtAlle(PRAEFIX).mapNotNull { (schluessel, roh) ->
            val json = runCatching { JSONObject(roh) }.getOrNull() ?: return@mapNotNull null
            Wartend(
                id = schluessel.removePrefix(PRAEFIX),
                pfad = json.optString("pfad"),
                inhalt = json.optJSONObject("inhalt") ?: JSONObject(),
                titel = json.optString("titel"),
                am = json.optLong("am"),
                monat = json.optString("monat"),
                termine = json.optJSONArray("termine")
                    ?.let { a -> (0 until a.length()).map { i -> a.optInt(i) } }
                    ?: emptyList(),
                abgelehnt = if (json.isNull("abgelehnt")) null else json.optString("abgelehnt").takeIf { it.isNotBlank() },
            )
        }.sortedBy { it.am }

    /** Wirft einen (abgelehnten) Eintrag weg. */
    fun verwerfen(kontext: Context, id: String) {
        Tresor(kontext).ablageWeg("$PRAEFIX$id")
        File(kontext.filesDir, ORDNER).listFiles { f -> f.name.startsWith("$id-") }
            ?.forEach { it.delete() }
    }

    /** Zurück in die Schleife: der Satz kommt raus, der Gang wird geplant. */
    fun nochmal(kontext: Context, id: String) {
        val t = Tresor(kontext)
        val json = t.abgelegt("$PRAEFIX$id")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        // With the mark removed, the next pass sends the entry again.
        json.remove("abgelehnt")
        t.ablegen("$PRAEFIX$id", json.toString())
        planen(kontext)
    }

    private fun ablehnen(kontext: Context, id: String, satz: String) {
        val t = Tresor(kontext)
        // If the entry has vanished in the meantime, nothing happens.
        val json = t.abgelegt("$PRAEFIX$id")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        t.ablegen("$PRAEFIX$id", json.put("abgelehnt", satz).toString())
    }

    /** Plant das Senden (einmalig, sobald Netz da ist). */
    fun planen(kontext: Context) {
        val auftrag = OneTimeWorkRequest.Builder(Senden::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // KEEP leaves an already queued or running job in place, so repeated calls never create a
        // second job under ARBEIT.
        WorkManager.getInstance(kontext)
            .enqueueUniqueWork(ARBEIT, ExistingWorkPolicy.KEEP, auftrag)
    }

    /** Warteschlange und unterwegs gespeicherte Quittungen weg. */
    fun vergessen(kontext: Context) {
        WorkManager.getInstance(kontext).cancelUniqueWork(ARBEIT)
        // Only the files go here; the job is cancelled first so it does not read them while they
        // are being deleted.
        File(kontext.filesDir, ORDNER).deleteRecursively()
    }

    /** Quittungen eines wartenden Eintrags — mit Zuordnung (q0, q1 … / p). */
    private fun quittungen(kontext: Context, id: String): List<Pair<String, Beleg>> =
        (File(kontext.filesDir, ORDNER).listFiles { f -> f.name.startsWith("$id-") } ?: emptyArray())
            .sortedBy { it.name }
            .map { datei ->
                val pdf = datei.name.endsWith(".pdf")
                // For example, "abc-q0.jpg" gives "q0" and "abc-p.pdf" gives "p".
                val art = datei.name.substringAfter("$id-").substringBefore('.')
                art to Beleg(datei.readBytes(), if (pdf) "Quittung.pdf" else "Quittung.jpg",
                    if (pdf) "application/pdf" else "image/jpeg")
            }

    /**
     * Schickt eine Quittung an EvmeNix und liest die Antwort. Drei Wahrheiten:
     * `true` = drin · `null` = kein Netz, der Beleg wird zurückgelegt ·
     * `false` = nicht drin.
     */
    suspend fun quittungSchicken(
        kontext: Context,
        verbindung: Verbindung,
        schluessel: String,
        fahrtId: Int,
        monat: String,
        beleg: Beleg,
        vorgang: String,
    ): Boolean? {
        // Query values are form-encoded (UTF-8, space becomes '+').
        val pfad = "fahrtkosten/fahrt/$fahrtId/quittung?monat=${monat.q()}" +
            "&name=${beleg.name.q()}&vorgang=${vorgang.q()}"
        return when (val antwort = verbindung.hochladen(pfad, schluessel, beleg.bytes, beleg.mime)) {
            is Verbindung.Antwort.Ok -> antwort.json.optBoolean("ok")
            is Verbindung.Antwort.Fehler -> when {
                // null means "try later": the receipt has already been handed back to Belege under
                // the same path.
                antwort.wort == "kein_netz" -> { Belege.zuruecklegen(kontext, pfad, beleg); null }
                else -> false
            }
        }
    }

    private fun String.q(): String = URLEncoder.encode(this, "UTF-8")

    /** Ergebnis eines Sendegangs: wie viele Einträge ankamen und ob nochmal versucht werden soll. */
    data class Durchgang(val angekommen: Int, val nochmal: Boolean)

    /** Schickt jeden wartenden Eintrag; meldet, ob es weiterging und wie viele durch sind. */
    suspend fun senden(
        kontext: Context,
        verbindung: Verbindung,
        schluessel: String,
    ): Durchgang {
        var angekommen = 0
        for (eintrag in alle(kontext)) {
            // Hängt fest, bis du nochmal versuchst (oder verwirfst).
            if (eintrag.abgelehnt != null) continue
            // Any error ends the pass at once; later entries stay queued and the job asks
            // WorkManager to retry.
            when (val antwort = verbindung.post(eintrag.pfad, schluessel, eintrag.inhalt)) {
                is Verbindung.Antwort.Ok -> {
                    // A refusal marks the entry rejected instead of dropping it, so later passes
                    // skip it until nochmal clears the mark or verwerfen removes it.
                    if (!antwort.json.optBoolean("ok")) {
                        // EvmeNix hat den Eintrag zurückgewiesen — nochmal schicken
                        // bringt nichts, er bleibt liegen und endet als Satz.
                        ablehnen(kontext, eintrag.id,
                            antwort.json.optString("meldung").ifBlank { "EvmeNix hat den Eintrag nicht genommen." })
                        continue
                    }
                    // Quittungen nachschicken, danach wird der Eintrag verworfen.
                    val eintragId = if (antwort.json.isNull("id")) 0 else antwort.json.optInt("id")
                    // Die Parken-Quittung ("p") geht an die Parken-Id aus dieser Antwort.
                    val parkenId = if (antwort.json.isNull("parken_id")) 0 else antwort.json.optInt("parken_id")
                    // Files sort by name, and the part after "<id>-" picks the target: "p" goes to
                    // parken_id, everything else to the entry id.
                    for ((art, beleg) in quittungen(kontext, eintrag.id)) {
                        val ziel = if (art == "p") parkenId else eintragId
                        // A target of 0 (id missing or null) skips the receipt. Upload results are
                        // not checked: with kein_netz the receipt goes to Belege, and the entry is
                        // discarded afterwards either way.
                        if (ziel > 0) quittungSchicken(kontext, verbindung, schluessel, ziel, eintrag.monat, beleg, "${eintrag.id}-$art")
                    }
                    // Only after the POST succeeded and its receipts were tried are the entry and
                    // its files removed.
                    verwerfen(kontext, eintrag.id)
                    angekommen++
                }
                is Verbindung.Antwort.Fehler ->
                    // Kein Netz o. ä. — WorkManager versucht es später noch einmal.
                    return Durchgang(angekommen, nochmal = true)
            }
        }
        return Durchgang(angekommen, nochmal = false)
    }

    /** Endung passend zum Mime. */
    private fun endung(beleg: Beleg): String =
        if (beleg.mime == "application/pdf") "pdf" else "jpg"

    /** Der Hintergrundjob: still schicken, wenn Netz da ist. */
    class Senden(
        kontext: Context,
        parameter: WorkerParameters,
    ) : CoroutineWorker(kontext, parameter) {
        override suspend fun doWork(): Result {
            val tresor = Tresor(applicationContext)
            // Without a key there is nothing to send with; success means no retry until planen
            // runs again.
            val schluessel = tresor.schluessel ?: return Result.success()
            val entwickeln = applicationContext.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE != 0
            val durchgang = senden(applicationContext, Verbindung(tresor.adresse, entwickeln), schluessel)
            return if (durchgang.nochmal) Result.retry() else Result.success()
        }
    }
}
