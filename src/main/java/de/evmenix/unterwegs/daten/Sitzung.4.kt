package de.evmenix.unterwegs.daten

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

// This file shows part 4 of 12 of the class Sitzung. This part holds the calls that send
// birthday requests to the server and load a file for a case.
// Members used here that are declared in other parts:
//   var geburtstage: Geburtstage? (private set)
//   private fun verbindung(s: String? = null): Verbindung
//   suspend fun geburtstageLaden(): Result<Geburtstage>
//   private fun ablehnungVerarbeiten(wort: String)
class Sitzung(
    private val kontext: Context,
    private val tresor: Tresor,
    private val hintergrund: CoroutineScope,
) {

    /** Schickt einen Geburtstagsgruß; lädt bei Erfolg die Geburtstage neu. */
    suspend fun gratulieren(an: Int, motiv: String, text: String): Result<Ergebnis> {
        val ergebnis = tun(
            "geburtstage/gratulieren",
            JSONObject().put("an", an).put("motiv", motiv).put("text", text),
        )
        // The reload runs only when the server reports ok. Its own result is ignored, and the
        // post's result is returned unchanged.
        ergebnis.onSuccess { if (it.ok) geburtstageLaden() }
        return ergebnis
    }

    /**
     * Meldet den Geburtstag als gesehen (Gruß gelesen / Flur geleert). Aktualisiert
     * sofort den Zustand und schickt es in den Hintergrund.
     */
    fun geburtstagGesehen(gruss: Boolean, ids: List<Int>) {
        // The local state changes before the server answers. When gruss is true the greeting is
        // cleared, and entries whose id is in ids are dropped. If geburtstage is null, it stays
        // null.
        geburtstage = geburtstage?.let { g ->
            g.copy(
                gruss = if (gruss) null else g.gruss,
                neu = g.neu.filterNot { it.id in ids },
            )
        }
        // This runs in hintergrund, so the function returns without waiting. The result of tun is
        // not read.
        hintergrund.launch {
            tun(
                "geburtstage/gesehen",
                JSONObject().put("gruss", gruss).put("ids", JSONArray(ids)),
            )
        }
    }

    /** Dankt auf einen Geburtstagsgruß. */
    suspend fun danken(id: Int): Result<Ergebnis> = tun("geburtstage/danken/$id", JSONObject())

    /// MARK: - Verbindung

    private suspend fun <T> holen(pfad: String, bau: (JSONObject) -> T): Result<T> =
        when (val a = verbindung().get(pfad, tresor.schluessel)) {
            is Verbindung.Antwort.Ok -> Result.success(bau(a.json))
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
        }

    /**
     * Ok means the transport succeeded. A body with "ok": false still returns success. Missing
     * fields become false, "" or null.
     */
    private suspend fun tun(pfad: String, inhalt: JSONObject): Result<Ergebnis> =
        when (val a = verbindung().post(pfad, tresor.schluessel, inhalt)) {
            is Verbindung.Antwort.Ok ->
                Result.success(
                    Ergebnis(
                        ok = a.json.optBoolean("ok"),
                        meldung = a.json.optString("meldung"),
                        stand = a.json.optJSONObject("stand"),
                        warn = a.json.optJSONObject("warn"),
                    ),
                )
            is Verbindung.Antwort.Fehler -> {
                // Every failure passes through ablehnungVerarbeiten before its word becomes the
                // exception message.
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
        }

    /** Liest das JSON unter dem Pfad unverändert. */
    suspend fun lesen(pfad: String): Result<JSONObject> = holen(pfad) { it }

    /**
     * Lädt eine Unterlagen-PDF der Akte in den Unterlagenordner. Ohne Schlüssel
     * schlägt es mit „abgemeldet“ fehl; bei Fehlschlag wird die Datei gelöscht.
     */
    suspend fun unterlageLaden(
        akte: String,
        datei: String,
        fortschritt: (Long, Long) -> Unit = { _, _ -> },
    ): Result<File> {
        // Without a key it fails before any folder or file is created.
        val k = tresor.schluessel ?: return Result.failure(Exception("abgemeldet"))
        val ziel = akteOrdner().also { it.mkdirs() }
        // A random name keeps repeated or parallel downloads of the same datei apart.
        val lokal = File(ziel, "${UUID.randomUUID()}.pdf")
        return when (val kopf = verbindung().laden("akte/$akte/unterlagen/$datei", k, lokal, fortschritt)) {
            200 -> Result.success(lokal)
        else -> {
                lokal.delete()
                // -1 is treated as no network. Every other code besides 200 becomes "nicht_da".
                Result.failure(Exception(if (kopf == -1) "kein_netz" else "nicht_da"))
            }
        }
    }

    /** Ordner, in dem die geladenen Unterlagen liegen. */
    fun akteOrdner(): File = Abmeldung.unterlagenOrdner(kontext)

    /** Löscht alle geladenen Unterlagen. */
    fun akteVergessen() {
        // This also removes the folder itself. unterlageLaden recreates it with mkdirs.
        akteOrdner().deleteRecursively()
    }
}
