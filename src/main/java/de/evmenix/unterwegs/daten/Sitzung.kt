package de.evmenix.unterwegs.daten

import android.app.KeyguardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.evmenix.unterwegs.daten.Verbindung.Antwort
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sitzung der App mit dem Server: Anmeldung, angezeigte Seite und geladene Daten.
 */
class Sitzung(context: Context) {

    internal val kontext = context.applicationContext
    internal val tresor = Tresor(context)
    // Ob die App als Debug-Build läuft.
    private val entwicklung = context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
    // Hält die App auf dem aktuellen Stand.
    val aktualisierer = Aktualisierer.holen(context)
    // Was in dieser Version neu ist.
    val neuerungen = Neuerungen(context, aktualisierer.meineVersion, aktualisierer.geradeInstalliert)
    var zuAlt by mutableStateOf(false)
        private set

    var seite by mutableStateOf(
        if (tresor.schluessel != null) Seite.Drin
        // Mit abgelegtem Moderator-Schlüssel geht es in die Moderation.
        else if (tresor.abgelegt("moderator") != null) Seite.Moderation
        else Seite.Anmelden
    )
        private set

    // Der zuletzt geladene Tag.
    var tag by mutableStateOf<Tag?>(null)
        private set
    // Ob der Tag aus dem Speicher stammt statt frisch vom Server.
    var tagOhneNetz by mutableStateOf(false)
        private set
    var laedt by mutableStateOf(false)
        private set

    // Die eigenen Abwesenheiten.
    var abwesenheiten by mutableStateOf(emptyList<Abwesenheit>())
        private set

    // Die eigenen Anträge.
    var antraege by mutableStateOf(emptyList<Antrag>())
        private set

    // Die Zahlen für die Kacheln des Hauptmenüs - leer, bis die erste Antwort da ist.
    var kacheln by mutableStateOf<Kacheln?>(null)
        private set

    // Ungelesene Team-Nachrichten, für das Zeichen am Menüpunkt. 0 heißt: es zeigt
    // nichts an.
    var teamUngelesen by mutableStateOf(0)
        private set

    // Anzahl der Klienten.
    var klientenZahl by mutableStateOf(0)
        private set

    // Die anstehenden Geburtstage.
    var geburtstage by mutableStateOf<Geburtstage?>(null)
        private set

    // Die Glückwünsche für das Glückwunsch-Fenster.
    var glueckwunschFenster by mutableStateOf<List<Glueckwunsch>?>(null)

    // Offene Anfragen.
    var anfragen by mutableStateOf<List<Anfrage>>(emptyList())
        private set

    /**
     * This block must stay below tag and tagOhneNetz, since Kotlin runs initializers and init
     * blocks in textual order.
     */
    init {
        Abmeldung.aufraeumen(kontext)
        // Den zuletzt gespeicherten Tag zeigen, bis frische Daten da sind.
        tresor.tagLesen()?.let { (json, _) ->
            tag = try { tagAus(JSONObject(json)) } catch (e: Exception) { null }
            tagOhneNetz = tag != null
        }
    }

    // Der zuletzt erzeugte Freischaltcode; nach erfolgreicher Anmeldung gelöscht.
    var freischaltCode by mutableStateOf<String?>(null)

    // Vorgeschlagene Server-Adresse.
    var adresseVorschlag by mutableStateOf<String?>(null)

    // Zustand der Anmeldung per QR-Code.
    var qrAnmeldung by mutableStateOf<QrAnmeldung?>(null)

    // Ob ein Google-Konto verbunden ist.
    var googleVerbunden by mutableStateOf(false)

    // Der Tag, den der Kalender zeigt. Zu Beginn heute.
    var kalenderTag by mutableStateOf(LocalDate.now().toString())

    // Für wen der Kalender angezeigt wird.
    var kalenderFuer by mutableStateOf<Fachkraft?>(null)

    // Ob der Kalender alle zeigt.
    var kalenderAlle by mutableStateOf(false)

    // Das Datum, für das der Kalender zuletzt eingestellt wurde.
    private var kalenderStand = LocalDate.now().toString()

    // Meldung zum Kalender.
    var kalenderMeldung by mutableStateOf<String?>(null)

    var wiederDa by mutableStateOf(0)
    var oeffnen by mutableStateOf<String?>(null)
    /**
     * With SupervisorJob, a failing coroutine does not cancel the others in this scope.
     */
    private val hintergrund = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Die Seiten der App.
    enum class Seite { Anmelden, Wartet, Drin, Abgemeldet, Gesperrt, Moderation }

    /**
     * Reads the Tresor on every access, so it reflects the address stored by anmelden.
     */
    val adresse get() = tresor.adresse
    /**
     * anmelden passes the entered address because it is only stored after a successful answer.
     */
    private fun verbindung(adresse: String = tresor.adresse) = Verbindung(adresse, entwicklung, aktualisierer.meineVersion)

    /**
     * Prüft auf eine neue App-Version. Ohne beimOeffnen und solange die App nicht zu
     * alt ist, höchstens alle sechs Stunden.
     */
    fun aktualisierungPruefen(beimOeffnen: Boolean) {
        val jetzt = System.currentTimeMillis()
        // 6L * 3_600_000 ms is six hours. zuletztGeprueft starts at 0, so the first call always
        // goes through, and while zuAlt is set every call does.
        if (!zuAlt && !beimOeffnen && jetzt - zuletztGeprueft < 6L * 3_600_000) return
        // Set before the check starts, so any check that starts blocks further ones for six hours,
        // whatever its outcome.
        zuletztGeprueft = jetzt

        // Read before pruefenStarten, so the callback sees the state from before this check.
        // Inside the callback this local Boolean shadows the property oeffnen.
        val oeffnen = !aktualisierer.startGeprueft
        aktualisierer.pruefenStarten(verbindung(), tresor.schluessel) {
            // Beim ersten Prüfen nach dem Start ein fertiges Paket gleich installieren,
            // wenn das still geht oder zurückgesetzt wurde und kein Termin in der Nähe ist.
            if (oeffnen && aktualisierer.zustand is Aktualisierer.Zustand.Bereit && (aktualisierer.stillMoeglich() || aktualisierer.zurueckgesetzt) && !terminInDerNaehe()) {
                aktualisierer.installieren()
            }
        }.also { }
    }

    // Wann zuletzt auf Aktualisierungen geprüft wurde.
    private var zuletztGeprueft = 0L

    /**
     * Ob gerade ein Termin ist oder einer in der Nähe liegt: Ein Termin gilt schon
     * eine Viertelstunde vorher und noch eine Viertelstunde danach.
     */
    fun terminInDerNaehe(): Boolean {
        // With no day loaded, no appointment is known and updates are not held back.
        val tag = tag ?: return false
        val jetzt = java.time.LocalTime.now()
        return tag.eintraege.any { e ->
            val von = runCatching { java.time.LocalTime.parse(e.von) }.getOrNull() ?: return@any false
            // A missing or unreadable end counts as the start, so the window is 15 minutes either
            // side of it.
            val bis = runCatching { java.time.LocalTime.parse(e.bis) }.getOrNull() ?: von
            // Both bounds are inclusive: an entry from 09:00 to 10:00 counts from 08:45 through
            // 10:15.
            !jetzt.isBefore(von.minusMinutes(15)) && !jetzt.isAfter(bis.plusMinutes(15))
        }
    }

    fun passwortVergessenAdresse(adresse: String) =
        verbindung(adresse).passwortVergessen()

    /** Meldet an. Gibt bei einem Fehler das Fehlerwort zurück, sonst null. */
    suspend fun anmelden(
        adresse: String,
        email: String,
        passwort: String,
    ): String? {
        // The email is trimmed but the password is sent exactly as entered.
        val json = JSONObject().put("email", email.trim()).put("passwort", passwort).put("handy", handyName())
        return when (val r = verbindung(adresse).post("anmelden", null, json)) {
            is Verbindung.Antwort.Fehler -> r.wort
            is Verbindung.Antwort.Ok -> {
                tresor.adresse = adresse.trim()
                tresor.schluessel = r.json.optString("schluessel")
                tresor.name = r.json.optString("name")
                // Any status other than "frei" means waiting for approval.
                seite = if (r.json.optString("status") == "frei") Seite.Drin else Seite.Wartet
                // While waiting, the code is kept so it can still be shown.
                if (seite == Seite.Drin) freischaltCode = null
                // null means success, and the key and name are already stored.
                null
            }
        }
    }

    /** Fragt nach, ob die Anmeldung inzwischen freigegeben ist.
     *	Gibt bei einer Ablehnung das Fehlerwort zurück, sonst null. */
    suspend fun freigabePruefen(): String? =
        when (val r = verbindung().get("stand", tresor.schluessel)) {
            is Verbindung.Antwort.Fehler -> { ablehnungVerarbeiten(r.wort); r.wort }
            is Verbindung.Antwort.Ok -> { seite = Seite.Drin; null }
        }

    /** „Prüfen" auf der Warte-Seite: GET stand wie [freigabePruefen], als [Warteraum]. */
    suspend fun wartePruefen(): Warteraum =
        when (freigabePruefen()) {
            null -> Warteraum.Frei
            "kein_netz", "adresse" -> Warteraum.KeinNetz
            else -> Warteraum.NochNicht
        }

    private companion object QrMuster {
        const val ALLE = -1
        /**
         * Exactly 40 ASCII letters or digits, anchored at both ends.
         */
        val QR_CODE = Regex("^[A-Za-z0-9]{40}$")
    }

    // Wertet den Inhalt eines gescannten Codes aus. Links, die zu keinem erlaubten Träger
    // gehören oder keinen bekannten Weg haben, werden still ignoriert.
    fun codeLesen(inhalt: String): Boolean {
        val uri = runCatching { URI(inhalt.trim()) }.getOrNull() ?:
            return false
        val adresse = uri.host?.let { traegerAdresse(it, uri.port) } ?: return false
        val wege = (uri.path ?: "").trim('/').split('/')
        return when {
            // Freischalt-Code: wird vorausgefüllt, die Adresse ebenso
            wege.size == 3 && wege[0] == "unterwegs" && wege[1] == "freischalten" && wege[2].isNotBlank() -> {
                freischaltCode = wege[2]
                adresseVorschlag = adresse
                true
            }
            wege == listOf("unterwegs", "anmelden") -> {
                adresseVorschlag = adresse
                true
            }
            wege.size == 3 && wege[0] == "unterwegs" && wege[1] == "qr" && QR_CODE.matches(wege[2]) -> {
                qrAnmeldung = QrAnmeldung(adresse, wege[2])
                true
            }
            else -> false
        }
    }

    // App-Link mit Code und Adresse: nur ein gültiger Code an einem erlaubten Träger
    // führt zur QR-Anmeldung.
    fun qrAusLink(code: String?, adresse: String?) {
        if (code == null || !QR_CODE.matches(code)) return
        if (adresse.isNullOrBlank()) return
        val n = adresse.trim().substringBefore('/')
        val host = n.substringBefore(':')
        val port = n.substringAfter(':', "").toIntOrNull()
        traegerAdresse(host, port ?: -1)?.let { qrAnmeldung = QrAnmeldung(it, code) }
    }

    // Meldet das Gerät mit einem frischen Geheimnis an und fragt danach bis zu drei Minuten
    // lang alle zwei Sekunden den Stand ab. Liefert null bei Erfolg, sonst das Fehlerwort.
    suspend fun qrAnmelden(q: QrAnmeldung): String? {
        val geheim = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val verbindung = verbindung(q.adresse)
        val antwort = verbindung.post("anmelden/qr", null, JSONObject()
            .put("code", q.code).put("geheim", geheim).put("handy", handyName()))
        if (antwort is Verbindung.Antwort.Fehler) return antwort.wort
        val stand = JSONObject().put("code", q.code).put("geheim", geheim)
        val ende = System.currentTimeMillis() + 180_000
        while (true) {
            if (System.currentTimeMillis() >= ende) return "qr_code"
            delay(2_000)
            val akt = verbindung.post("anmelden/qr/stand", null, stand)
            if (akt is Verbindung.Antwort.Ok && akt.json.has("schluessel")) {
                tresor.adresse = q.adresse
                tresor.schluessel = akt.json.optString("schluessel")
                tresor.name = akt.json.optString("name")
                seite = if (akt.json.optString("status") == "frei") Seite.Drin else Seite.Wartet
                qrAnmeldung = null
                return null
            }
            if (akt is Verbindung.Antwort.Fehler && akt.wort != "kein_netz") return akt.wort
        }
    }

    // App-Link mit Adresse: füllt nur den Adress-Vorschlag.
    fun adresseAusLink(wert: String?) {
        if (wert.isNullOrBlank()) return
        val n = wert.trim().substringBefore('/')
        val host = n.substringBefore(':')
        val port = n.substringAfter(':', "").toIntOrNull()
        traegerAdresse(host, port ?: -1)?.let { adresseVorschlag = it }
    }

    // Nur Träger-Hosts sind erlaubt; in der Entwicklung auch .localhost, dort samt Port.
    private fun traegerAdresse(host: String, port: Int): String? {
        val h = host.lowercase()
        if (!Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(h)) return null
        if (!h.endsWith(".beispiel.example")) {
            if (!entwicklung || !h.endsWith(".localhost")) return null
            if (port > 0) return "$h:$port"
        }
        return h
    }

    suspend fun freischalten(code: String): String? {
        val antwort = verbindung().post("freischalten", tresor.schluessel,
            JSONObject().put("code", code.trim()))
        when (antwort) {
            is Verbindung.Antwort.Ok -> {
                freischaltCode = null
                seite = Seite.Drin
                return null
            }
            is Verbindung.Antwort.Fehler -> {
                freischaltCode = null
                ablehnungVerarbeiten(antwort.wort); return antwort.wort
            }
        }
    }

    suspend fun tagLaden(): String? {
        laedt = true
        try {
            val antwort = verbindung().get("heute", tresor.schluessel)
            return when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    tag = tagAus(antwort.json)
                    tagOhneNetz = false; zuAlt = false
                    tresor.tagMerken(antwort.json.toString())
                    null
                }
                is Verbindung.Antwort.Fehler -> {
                    ablehnungVerarbeiten(antwort.wort)
                    // Ohne Verbindung bleibt ein vorhandener Tag stehen und wird als offline markiert.
                    if (antwort.wort == "kein_netz" || antwort.wort == "adresse") tagOhneNetz = tag != null
                    antwort.wort
                }
            }
        } finally { laedt = false }
    }

    val meinName get() = tresor.name

    fun fkTeil(trenner: Char): String {
        if (kalenderAlle) return trenner + "fk=alle"
        return kalenderFuer?.let { trenner + "fk=" + it.fk } ?: ""
    }

    // -1 steht für alle Fachkräfte, null für die eigene Sicht.
    val kalenderSicht: Int?
        get() = if (kalenderAlle) ALLE else kalenderFuer?.fk

    private fun sichtVon(t: Tag): Int? = if (t.alle) ALLE else t.fuer?.fk

    // Beim Datumswechsel springt der Kalender auf heute zurück und vergisst Auswahl und Meldung.
    fun kalenderTagAuffrischen() {
        val heute = LocalDate.now().toString()
        if (kalenderStand != heute) {
            kalenderStand = heute
            kalenderTag = heute
            kalenderMeldung = null
            kalenderFuer = null
            kalenderAlle = false
        }
    }

    /** Loescht den veralteten Vorrat und laedt passend zur aktuellen Auswahl neu. */
    suspend fun kalenderNeu() {
        // Nur der Vorrat der aktuellen Sicht bleibt. Danach wird der heutige Tag geladen und,
        // wenn ein anderes Datum oder eine Sicht gewaehlt ist, auch der gewaehlte Tag.
        val schluessel = vorratSchluessel(kalenderTag, kalenderSicht)
        // This keeps only the exact key of the current date and view. Every other day and view is
        // dropped.
        tagVorrat.keys.retainAll { it == schluessel }
        tagLaden()
        val heute = LocalDate.now().toString()
        // Today without a view was already loaded by the call above, so a second request is
        // skipped.
        if (kalenderTag == heute && kalenderSicht == null) return
        tagLaden(kalenderTag)
    }

    /** Der ueber [tagLaden] geladene Tag zum gewaehlten Datum. */
    private val andererTagZustand = mutableStateOf<Tag?>(null)
    private fun setAndererTag(tag: Tag?) { andererTagZustand.value = tag }
    val andererTag: Tag? get() = andererTagZustand.value

    /** Fehlerwort und Ladezustand von [andererTag]. */
    private val andererTagFehlerZustand = mutableStateOf<String?>(null)
    val andererTagFehler: String? get() = andererTagFehlerZustand.value
    private fun setAndererTagFehler(fehler: String?) { andererTagFehlerZustand.value = fehler }
    private val andererTagLaedtZustand = mutableStateOf(false)
    val andererTagLaedt: Boolean get() = andererTagLaedtZustand.value
    private fun setAndererTagLaedt(laedt: Boolean) { andererTagLaedtZustand.value = laedt }

    /** Geladene Tage, je [vorratSchluessel] ein Tag. */
    private val tagVorrat = mutableStateMapOf<String, Tag>()

    /** Vorratsschluessel einer Sicht - der Tag allein genuegt nicht, denn jede Kraft hat ihre eigene Lage. */
    private fun vorratSchluessel(datum: String, fk: Int?): String = "$datum|${fk ?: 0}"

    /** Tag aus dem Vorrat, oder null, wenn er fehlt. */
    fun vorratTag(datum: String, fk: Int?): Tag? = tagVorrat[vorratSchluessel(datum, fk)]

    /**
     * Merkt einen geladenen Tag unter seiner Sicht vor. Bei mehr als 40 Eintraegen bleiben vorher
     * nur die Eintraege des aktuellen Kalendertags.
     */
    private fun inVorrat(datum: String, tag: Tag) {
        // Pruning runs before the insert, so the cache can hold 41 entries. Entries of other days,
        // including the one just being stored, may be dropped afterwards.
        if (tagVorrat.size > 40) tagVorrat.keys.retainAll { it.startsWith(kalenderTag + "|") }
        tagVorrat[vorratSchluessel(datum, sichtVon(tag))] = tag
    }

    /**
     * Holt einen anderen Tag still in den Vorrat, ohne ihn zu zeigen. Fehler werden verschluckt.
     */
    suspend fun tagVorladen(datum: String) {
        if (vorratTag(datum, kalenderSicht) != null) return
        val antwort = runCatching { verbindung().get("heute?tag=$datum${fkTeil('&')}", tresor.schluessel) }.getOrNull()
        // The answer is kept only if its view still equals the current kalenderSicht on arrival,
        // so switching the view during the request discards it. Failures and refusals leave the
        // cache untouched.
        if (antwort is Antwort.Ok) tagAus(antwort.json).takeIf { sichtVon(it) == kalenderSicht }?.let { inVorrat(datum, it) }
    }

    suspend fun tagLaden(datum: String) {
        // Der alte Tag bleibt, bis der neue da ist, aber nur bei gleichem Datum und gleicher Sicht.
        if (andererTag?.datum == datum && andererTag?.let { sichtVon(it) } == kalenderSicht) {
            // Gleiches Datum und gleiche Sicht: bleibt, bis der neue Tag da ist.
        } else {
            setAndererTag(null)
        }
        setAndererTagFehler(null)
        setAndererTagLaedt(true)
        try {
            when (val antwort = verbindung().get("heute?tag=$datum${fkTeil('&')}", tresor.schluessel)) {
                is Antwort.Ok -> tagAus(antwort.json).takeIf { sichtVon(it) == kalenderSicht }?.let {
                    setAndererTag(it)
                    inVorrat(datum, it)
                }
                is Antwort.Fehler -> {
                    ablehnungVerarbeiten(antwort.wort)
                    // A "nicht_erlaubt" refusal also switches the all-staff view off.
                    if (antwort.wort == "nicht_erlaubt" && kalenderAlle) kalenderAlle = false
                    setAndererTagFehler(antwort.wort)
                }
            }
        } finally {
            // Der Ladezustand endet auch bei einem Fehler.
            setAndererTagLaedt(false)
        }
    }

    /**
     * Löscht einen Termin: einen Dienst über termine/dienst/N (im Kalender einer anderen
     * Fachkraft mit deren fk), jeden anderen über termine/spf/N/loeschen.
     */
    suspend fun terminLoeschen(t: Termin): AbruecknehmFolge =
        if (t.istDienst) {
            val inhalt = JSONObject().put("loeschen", true)
            kalenderFuer?.let { inhalt.put("fk", it.fk) }
            abruecknehmen(tun("termine/dienst/${t.nr}", inhalt))
        } else {
            abruecknehmen(tun("termine/spf/${t.nr}/loeschen", JSONObject()))
        }

    /** Gibt eine übernommene Vertretung eines Familienhilfe-Termins zurück. */
    suspend fun dochNichtEintragen(nr: Int): AbruecknehmFolge = abruecknehmen(dochNicht("spf", nr))

    /** Gibt eine übernommene Vertretung eines begleiteten Umgangs zurück. */
    suspend fun dochNichtUmgang(id: Int): AbruecknehmFolge = abruecknehmen(dochNicht("umg", id))

    // Bei Erfolg übernimmt der Kalender die Meldung und lädt neu, ebenso wenn es den Termin nicht
    // mehr gibt ("nicht_da").
    private suspend fun abruecknehmen(ergebnis: Result<Ergebnis>): AbruecknehmFolge = ergebnis.fold(
        onSuccess = {
            if (!it.ok) return AbruecknehmFolge.Fehler(it.meldung)
            kalenderMeldung = it.meldung
            kalenderNeu()
            AbruecknehmFolge.ImNetz
        },
        onFailure = {
            when (it.message) {
                "kein_netz" -> AbruecknehmFolge.Ohne
                "nicht_da" -> { kalenderNeu(); AbruecknehmFolge.Veraltet }
                else -> AbruecknehmFolge.Fehler(it.message.orEmpty())
            }
        },
    )

    suspend fun abwesenheitenLaden() {
        when (val antwort = verbindung().get("abwesenheiten", tresor.schluessel)) {
            is Antwort.Ok -> abwesenheitLesen(antwort.json)
            is Antwort.Fehler -> ablehnungVerarbeiten(antwort.wort)
        }
    }

    private fun abwesenheitLesen(json: JSONObject) {
        abwesenheiten = abwesenheitenAus(json)
        antraege = antraegeAus(json)
    }

    suspend fun kachelnLaden() {
        when (val antwort = verbindung().get("kacheln", tresor.schluessel)) {
            is Antwort.Ok -> { kacheln = kachelnAus(antwort.json) }
            is Antwort.Fehler -> ablehnungVerarbeiten(antwort.wort)
        }
        // Die Anfragen werden nur abgerufen, wenn die Kachel welche zaehlt.
        if ((kacheln?.anfragen ?: 0) > 0) {
            // If this request fails, anfragen keeps its previous value. A missing tile counts as
            // zero and clears the list.
            vertretung().getOrNull()?.let { anfragen = it.anfragen }
        } else anfragen = emptyList()
        // Team, Klienten und Geburtstage werden zusammen mit den Kacheln geladen.
        team()
        klienten()
        geburtstageLaden()
    }

    /** Laedt die Geburtstage und merkt sie bei Erfolg vor. */
    suspend fun geburtstageLaden(): Result<Geburtstage> {
        val liste = holen("geburtstage", GeburtstageLadenFunktion)
        // On failure, geburtstage keeps its previous value, and the caller still gets the Result.
        liste.getOrNull()?.let { geburtstage = it }
        return liste
    }

    /** Alle Glueckwuensche, ohne sie in der Sitzung vorzumerken. */
    suspend fun alleGlueckwuensche(): Result<List<Glueckwunsch>> = holen("geburtstage?alle=1", AlleGlueckwuenscheFunktion)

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
        return when (val status = verbindung().laden("akte/$akte/unterlagen/$datei", k, lokal, fortschritt)) {
            200 -> Result.success(lokal)
        else -> {
                lokal.delete()
                // -1 is treated as no network. Every other code besides 200 becomes "nicht_da".
                Result.failure(Exception(if (status == Verbindung.LADEN_KEIN_NETZ) "kein_netz" else "nicht_da"))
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

    // ---- das Netz ------------------------------------------------

    /** Sendet eine Änderung. */
    suspend fun schicken(pfad: String, inhalt: JSONObject): Result<Ergebnis> = tun(pfad, inhalt)

    /**
      * Drafts are kept in the tresor under schluessel.
      */
    fun entwurfMerken(schluessel: String, json: String) = tresor.entwurfMerken(schluessel, json)
    fun entwurf(schluessel: String): Pair<String, Long>? = tresor.entwurf(schluessel)
    fun entwurfVergessen(schluessel: String) = tresor.entwurfVergessen(schluessel)

    // ---- Jugendamt -----------------------------------------------

    /** Bestätigt die wartende neue E-Mail-Adresse aus dem Verlauf [id]. */
    suspend fun jaBestaetigen(id: Int): Ergebnis = jaEmail(id, true)

    /** Lehnt die wartende neue E-Mail-Adresse aus dem Verlauf [id] ab. */
    suspend fun jaAblehnen(id: Int): Ergebnis = jaEmail(id, false)

    // Ohne Antwort ein nicht geglücktes Ergebnis mit dem Fehlerwort als Meldung.
    private suspend fun jaEmail(id: Int, ja: Boolean): Ergebnis =
        tun("jugendamt/verlauf/$id/email", JSONObject().put("ja", ja))
            .getOrElse { Ergebnis(false, it.message.orEmpty(), null) }

    // ---- Vertretung ----------------------------------------------

    suspend fun vertretung(): Result<Vertretungslage> = holen("vertretung") { vertretungAus(it) }

    /**
      * Sagt eine Anfrage zu — oder lehnt sie ab. Kommt ein Stand zurück, werden die Anfragen
      * daraus übernommen.
      */
    suspend fun vertretungAntworten(id: Int, zusagen: Boolean): Result<Ergebnis> {
        val ergebnis =
            tun("vertretung/$id", JSONObject().put("entscheidung", if (zusagen) "zu" else "ab"))
        // Only on success and only when the response carries a stand: its anfragen are passed to
        // setAnfragen, so no extra vertretung() call is needed. Otherwise the current list is left as
        // is.
        ergebnis.onSuccess {
            val neu = it.stand
            if (neu != null) {
                anfragen = vertretungAus(neu).anfragen
            }
        }
        // The result is returned unchanged, whether or not a stand came back.
        return ergebnis
    }

    /**
      * Reads the same path that lueckeUebernehmen sends to; only the call differs.
      */
    suspend fun luecke(bereich: String, terminId: Int): Result<LueckeSeite> =
        holen("vertretung/luecke/$bereich/$terminId") { LueckeFunktion(it) }

    /** Übernimmt die Lücke. */
    suspend fun lueckeUebernehmen(bereich: String, terminId: Int): Result<Ergebnis> =
        tun("vertretung/luecke/$bereich/$terminId", JSONObject())

    /**
      * Sent with an empty JSON body, like lueckeUebernehmen.
      */
    suspend fun dochNicht(bereich: String, terminId: Int): Result<Ergebnis> =
        tun("vertretung/doch-nicht/$bereich/$terminId", JSONObject())

    /** Alle Familien oder nur die eigenen. */
    suspend fun familien(alle: Boolean): Result<Familienliste> =
        holen(if (alle) "familien?alle=1" else "familien") { FamilienFunktion(it) }

    /** Familien einer Fachkraft. */
    suspend fun familienVon(fk: Int): Result<Familienliste> =
        holen("familien?fk=$fk") { FamilienVonFunktion(it) }

    /** Die Fachkräfte für den Kalender. */
    suspend fun kalenderFachkraefte(): Result<List<Fachkraft>> =
        holen("kalender/fachkraefte") { KalenderFachkraefteFunktion(it) }

    /** Eine Familie vollständig; mit `alle` über `?alle=1`. */
    suspend fun familie(id: String, alle: Boolean): Result<FamilieGanz> =
        holen("familien/$id" + if (alle) "?alle=1" else "") { FamilieFunktion(it) }

    suspend fun aufgaben(): Result<List<Aufgabe>> = holen("aufgaben") { AufgabenFunktion(it) }

    // --- Aufgaben ------------------------------------------------------------

    suspend fun aufgabe(id: Int): Result<AufgabeGanz> =
        holen("aufgaben/$id", AufgabeFunktion)

    suspend fun aufgabeStand(id: Int, stand: String): Result<Ergebnis> =
        tun("aufgaben/$id/stand", JSONObject().put("stand", stand))

    suspend fun rueckmeldung(id: Int, text: String): Result<Ergebnis> =
        tun("aufgaben/$id/rueckmeldung", JSONObject().put("text", text))

    /** Eine neue Notiz anlegen. */
    suspend fun notizAnlegen(titel: String, text: String): Result<Ergebnis> =
        tun("aufgaben", JSONObject().put("titel", titel).put("text", text))

    // --- Geld ----------------------------------------------------------------

    /** @param zeit Zeitraum, Standard "monat" */
    suspend fun handgeld(zeit: String = "monat"): Result<Handgeld> =
        holen("handgeld?zeit=${enc(zeit)}", HandgeldFunktion)

    /**
     * Lädt einen Beleg hoch. Ohne Netz wird er für später zurückgelegt.
     */
    private suspend fun bonSchicken(pfad: String, beleg: Beleg): BonStand =
        when (val a = verbindung().hochladen(pfad, tresor.schluessel, beleg.bytes, beleg.mime)) {
            is Verbindung.Antwort.Ok ->
                if (a.json.optBoolean("ok"))
                    // A successful reply with ok=false becomes Abgelehnt, not Fehler. A missing
                    // "stand" object yields null family data.
                    BonStand.Da(a.json.optString("meldung"), a.json.optJSONObject("stand")?.let { hgFamilienAus(it) })
                else BonStand.Abgelehnt(a.json.optString("meldung"))
            is Verbindung.Antwort.Fehler -> {
                // Runs for every error word, including "kein_netz", before deciding whether to
                // keep the receipt.
                ablehnungVerarbeiten(a.wort)
                // Only "kein_netz" keeps the receipt for later; every other error word returns
                // Fehler and the bytes are not stored.
                if (a.wort == "kein_netz") {
                    // The stored path already carries its encoded query parameters.
                    Belege.zuruecklegen(kontext, pfad, beleg)
                    BonStand.Wartet
                } else BonStand.Fehler(a.wort)
            }
        }

    /** URL-kodiert einen Wert für die Abfrage. */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Den Beleg zu einer Zahlung nachreichen. */
    suspend fun bonNachreichen(zahlung: String, beleg: Beleg): BonStand =
        bonSchicken(
            "handgeld/bon?zahlung=${enc(zahlung)}&name=${enc(beleg.name)}",
            beleg,
        )

    /** Den Beleg zum Barbetrag nachreichen. */
    suspend fun barBon(id: Int, beleg: Beleg): BonStand =
        bonSchicken("handgeld/bar/$id/beleg?name=${enc(beleg.name)}", beleg)

    /**
     * Trägt einen Barbetrag ein. Leere oder fehlende `id`/`nr` in der Antwort
     * werden zu null.
     */
    suspend fun barEintragen(
        familie: Int, abhebung: String, tag: String, betrag: String,
        zweck: String, eigen: Boolean = false, termin: Int = 0,
    ): Result<BarEingetragen> {
        // eigen and termin are always sent, even at their defaults false and 0.
        val inhalt = JSONObject()
            .put("familie", familie).put("abhebung", abhebung).put("tag", tag)
            .put("betrag", betrag).put("zweck", zweck)
            .put("eigen", eigen).put("termin", termin)
        // On failure the error word becomes the exception message.
        return when (val a = verbindung().post("handgeld/bar", tresor.schluessel, inhalt)) {
            is Verbindung.Antwort.Ok -> {
                // isNull is also true for an absent key, so a missing "id" gives null rather than
                // 0. A blank "nr" becomes null too.
                Result.success(BarEingetragen(
                    Ergebnis(a.json.optBoolean("ok"), a.json.optString("meldung"),
                             a.json.optJSONObject("stand")),
                    if (a.json.isNull("id")) null else a.json.optInt("id"),
                    if (a.json.isNull("nr")) null
                    else a.json.optString("nr").ifBlank { null },
                    a.json.optJSONObject("stand")?.let { hgFamilienAus(it) },
                ))
            }
            is Verbindung.Antwort.Fehler -> { ablehnungVerarbeiten(a.wort); Result.failure(Exception(a.wort)) }
        }
    }

    suspend fun barZuruecknehmen(id: Int, grund: String): Result<Ergebnis> =
        tun("handgeld/bar/$id/zurueck", JSONObject().put("grund", grund))

    // Schickt den Inhalt an den Server; eine Ablehnung wird gemeldet und als Fehler zurückgegeben.
    suspend fun fahrtSchicken(pfad: String, inhalt: JSONObject): Result<JSONObject> {
        return when (val a = verbindung().post(pfad, tresor.schluessel, inhalt)) {
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
            is Verbindung.Antwort.Ok -> Result.success(a.json)
        }
    }

    // Ein Vorgangsschlüssel für die Fahrt, einer je Quittungsfoto (Einkäufe und Parkticket).
    // Ohne Netz wird die ganze Fahrt samt Fotos in der Fahrtpost abgelegt.
    suspend fun fahrtTun(
        pfad: String,
        inhalt: JSONObject,
        titel: String,
        monat: String,
        termine: List<Int> = emptyList(),
        quittungen: List<Beleg> = emptyList(),
        parken: Beleg? = null,
    ): FahrtTat {
        // The trip's key goes into the body before the first attempt, so a copy kept in the
        // Fahrtpost carries the same key, and the photo keys are derived from it, e.g. "…-q0",
        // "…-q1", "…-p".
        val vorgang = UUID.randomUUID().toString()
        inhalt.put("vorgang", vorgang)
        val schluessel = tresor.schluessel
        when (val a = verbindung().post(pfad, schluessel, inhalt)) {
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(a.wort)
                // Only "kein_netz" keeps the trip on the device; any other error is returned and
                // nothing is stored.
                return if (a.wort == "kein_netz") {
                    Fahrtpost.ablegen(kontext, vorgang, pfad, inhalt, titel, monat, termine, quittungen, parken)
                    FahrtTat.AufDemHandy
                } else {
                    FahrtTat.Fehler(a.wort)
                }
            }
            is Verbindung.Antwort.Ok -> {
                val j = a.json
                // A reply without "ok" ends here, so no photos are sent.
                if (!j.optBoolean("ok")) return FahrtTat.Abgelehnt(j)
                // A JSON null or a missing "id" both give 0.
                val id = if (j.isNull("id")) 0 else j.optInt("id")
                val parkenId = if (j.isNull("parken_id")) 0 else j.optInt("parken_id")
                var gesendet = 0
                var wartet = false
                // Einkaufsquittungen gehen an die Fahrt, das Parkticket an seinen eigenen Posten;
                // jede bekommt einen eigenen Vorgang, abgeleitet von dem der Fahrt.
                for ((ziel, beleg, quittungsVorgang) in
                    quittungen.mapIndexed { i, b -> Triple(id, b, "$vorgang-q$i") } +
                        listOfNotNull(parken?.let { Triple(parkenId, it, "$vorgang-p") })) {
                    // A photo without a server id or without a key is skipped and counts neither
                    // as sent nor as waiting.
                    if (ziel <= 0 || schluessel == null) continue
                    // Only true counts as sent; a single null marks the whole trip as waiting, and
                    // false is dropped.
                    when (Fahrtpost.quittungSchicken(kontext, verbindung(), schluessel, ziel, monat, beleg, quittungsVorgang)) {
                        true -> gesendet++
                        null -> wartet = true
                        else -> {}
                    }
                }
                return FahrtTat.Da(j, gesendet, wartet)
            }
        }
    }

    // Reicht eine Quittung zu einem schon gemeldeten Posten nach.
    suspend fun fahrtQuittung(id: Int, monat: String, beleg: Beleg): BonStand {
        val schluessel = tresor.schluessel ?: return BonStand.Fehler("abgemeldet")
        // Each follow-up gets a fresh key, unrelated to the trip's.
        val vorgang = UUID.randomUUID().toString()
        return when (Fahrtpost.quittungSchicken(kontext, verbindung(), schluessel, id, monat, beleg, vorgang)) {
            true -> BonStand.Da("", null)
            null -> BonStand.Wartet
            else -> BonStand.Abgelehnt("")
        }
    }

    // Fahrten, die in der Fahrtpost auf diesem Gerät warten.
    fun fahrtenWartend(): List<Wartend> = Fahrtpost.alle(kontext)
    fun fahrtVerwerfen(id: String) = Fahrtpost.verwerfen(kontext, id)
    fun fahrtNochmal(id: String) = Fahrtpost.nochmal(kontext, id)

    // Schickt die wartenden Fahrten und gibt zurück, wie viele angekommen sind.
    suspend fun fahrtpostSenden(): Int {
        val schluessel = tresor.schluessel ?: return 0
        return Fahrtpost.senden(kontext, verbindung(), schluessel).angekommen
    }

    /* Zuletzt geladene Fahrtseite samt Zeitpunkt */
    fun fahrtSeiteMerken(json: JSONObject) {
        // The page is stored together with the time it was saved, replacing any earlier entry
        // under "fahrtseite".
        val kopf = JSONObject().put("am", System.currentTimeMillis()).put("seite", json)
        tresor.ablegen("fahrtseite", kopf.toString())
    }

    fun fahrtSeite(): Pair<JSONObject, Long>? {
        val text = tresor.abgelegt("fahrtseite") ?: return null
        // Unparseable stored text yields null instead of throwing, the same as when nothing is
        // stored.
        val kopf = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val json = kopf.optJSONObject("seite") ?: return null
        // A missing "am" reads as 0, so the timestamp is then 0 rather than null.
        return json to kopf.optLong("am")
    }

    fun bonsWartend(): Int = Belege.wartend(kontext)

    /* Abwesenheiten: Krankmeldung, Gesundmeldung, Antrag */
    suspend fun krankMelden(von: String?, bis: String?, grund: String?): Result<Ergebnis> {
        // org.json drops a key whose value is null, so null arguments are left out of the request
        // body.
        val inhalt = JSONObject().put("von", von).put("bis", bis).put("grund", grund)
        return tun("abwesenheiten/krank", inhalt).onSuccess { e ->
            e.stand?.let(::abwesenheitLesen)
        }
    }

    suspend fun gesundMelden(id: Int): Result<Ergebnis> =
        tun("abwesenheiten/$id/gesund", JSONObject()).onSuccess { e ->
            e.stand?.let(::abwesenheitLesen)
        }

    suspend fun beantragen(
        grund: String?, von: String?, bis: String?, begruendung: String?,
    ): Result<Ergebnis> {
        val inhalt = JSONObject()
            .put("grund", grund).put("von", von).put("bis", bis)
            .put("begruendung", begruendung)
        return tun("abwesenheiten/antrag", inhalt).onSuccess { e ->
            e.stand?.let(::abwesenheitLesen)
        }
    }

    /* Team */
    suspend fun team(): Result<Teamliste> {
        return when (val a = verbindung().get("team", tresor.schluessel)) {
            is Verbindung.Antwort.Ok -> {
                val liste = teamlisteAus(a.json)
                // The unread count is the sum over all conversations and is only updated on
                // success.
                teamUngelesen = liste.gespraeche.sumOf { it.ungelesen }
                Result.success(liste)
            }
            is Verbindung.Antwort.Fehler -> {
                // The server's error word is handled here before it also becomes the failure
                // message.
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
        }
    }

    suspend fun gespraech(schluessel: String?): Result<List<Nachricht>> {
        return when (val a = verbindung().get("team/$schluessel", tresor.schluessel)) {
            is Verbindung.Antwort.Ok -> Result.success(nachrichtenAus(a.json))
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
        }
    }

    suspend fun senden(schluessel: String?, text: String?): Result<List<Nachricht>> {
        val inhalt = JSONObject().put("text", text)
        return when (val a = verbindung().post("team/$schluessel", tresor.schluessel, inhalt)) {
            is Verbindung.Antwort.Ok -> Result.success(nachrichtenAus(a.json))
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(a.wort)
                Result.failure(Exception(a.wort))
            }
        }
    }

    /* Klientenchat */
    suspend fun klienten(): Result<Klientenliste> =
        holen("klientenchat", ::klientenlisteAus).onSuccess { liste ->
            klientenZahl = liste.zahl
        }

    suspend fun klientenFaden(person: Int, fall: Int, neu: Boolean): Result<KlientFaden> {
        // For person 3, fall 7 and neu, the path is "klientenchat/3/7?neu=1".
        val pfad = "klientenchat/$person/$fall" + if (neu) "?neu=1" else ""
        return holen(pfad, ::klientFadenAus)
    }

    /** Meldet den Weg eines Falls mit der angegebenen Stufe an den Server. */
    suspend fun klientenWeg(fall: Int, stufe: String): Result<WegErgebnis> {
        // If wegErgebnisAus throws on the reply, the exception leaves this function rather than
        // turning into Result.failure, unlike the stand handling in klientenTun.
        val antwort = verbindung().post(
            "klientenchat/familie/$fall/weg",
            tresor.schluessel,
            JSONObject().put("stufe", stufe),
        )
        return when (antwort) {
            is Verbindung.Antwort.Ok -> Result.success(wegErgebnisAus(antwort.json))
            is Verbindung.Antwort.Fehler -> {
                // The rejection word is handed to ablehnungVerarbeiten first and then also becomes
                // the failure message, so callers get both the side effect and the text.
                ablehnungVerarbeiten(antwort.wort)
                Result.failure(Exception(antwort.wort))
            }
        }
    }

    /** Stellt den Elternweg einer Familie auf [stufe]; die geänderte Familie, oder null, wenn es nicht ging. */
    suspend fun elternWeg(familie: KlientFamilie, stufe: String): KlientFamilie? =
        klientenWeg(familie.fall, stufe).getOrNull()?.takeIf { it.ok }?.familie

    /**
     * Verben des Klientenfadens; ein mitgelieferter Stand, der sich nicht
     * lesen lässt, wird zu null statt zum Fehler.
     */
    suspend fun klientenTun(
        pfad: String,
        inhalt: JSONObject,
    ): Result<Pair<Ergebnis, KlientFaden?>> =
        tun("klientenchat/$pfad", inhalt).map { ergebnis ->
            ergebnis to ergebnis.stand?.let { stand -> runCatching { klientFadenAus(stand) }.getOrNull() }
        }

    /** Der eigene Faden; neu hängt ?neu=1 an die Anfrage. */
    suspend fun klientenMe(zeile: Int, neu: Boolean): Result<MeFaden> =
        holen("klientenchat/me/$zeile" + if (neu) "?neu=1" else "", ::meFadenAus)

    /** Einen Text in den eigenen Faden senden. */
    suspend fun klientenMeSenden(
        zeile: Int,
        text: String,
    ): Result<Pair<Ergebnis, MeFaden?>> =
        tun("klientenchat/me/$zeile", JSONObject().put("text", text)).map { ergebnis ->
            ergebnis to ergebnis.stand?.let { stand -> runCatching { meFadenAus(stand) }.getOrNull() }
        }

    /** Den Familienfaden eines Falls lesen; neu hängt ?neu=1 an die Anfrage. */
    suspend fun klientenFamilie(
        fall: Int,
        neu: Boolean,
    ): Result<FamilienFaden> =
        holen("klientenchat/familie/$fall" + if (neu) "?neu=1" else "", ::familienFadenAus)

    /** Verben des Familienfadens, entsprechend klientenTun. */
    suspend fun klientenFamilieTun(
        pfad: String,
        inhalt: JSONObject,
    ): Result<Pair<Ergebnis, FamilienFaden?>> =
        tun("klientenchat/familie/$pfad", inhalt).map { ergebnis ->
            ergebnis to ergebnis.stand?.let { stand -> runCatching { familienFadenAus(stand) }.getOrNull() }
        }

    var standortTeilen by mutableStateOf(StandortTeilen.teilt(context))
        /**
         * Outside code can only read this Compose state; changes happen inside this class.
         */
        private set

    /** Die Standortlage laden und bei Erfolg merken. */
    suspend fun standort(nurEinstellungen: Boolean = false): Result<Standortlage> {
        val pfad = if (nurEinstellungen) "standort?nur_einstellungen=1" else "standort"
        return holen(pfad, ::standortlageAus).also {
            // also returns the Result unchanged; only a success is stored, and a failure passes
            // through without touching the stored state.
            it.onSuccess { lage -> standortMerken(lage) }
        }
    }

    /** Die Standortwahl senden und die zurückgegebene Lage merken. */
    suspend fun standortWaehlen(wahl: JSONObject): Result<Standortlage> {
        // Same reply handling as klientenWeg: a parse error from standortlageAus is thrown, not
        // wrapped.
        val antwort = verbindung().post("standort/wahl", tresor.schluessel, wahl)
        return when (antwort) {
            is Verbindung.Antwort.Ok -> standortlageAus(antwort.json).also { standortMerken(it) }.let { Result.success(it) }
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(antwort.wort)
                Result.failure(Exception(antwort.wort))
            }
        }
    }

    private fun standortMerken(l: Standortlage) {
        // The choice is remembered only when sharing is on and the reason is not "aus". The
        // visible state follows teilen alone.
        StandortTeilen.wahlMerken(kontext, l.teilen && l.grund != "aus")
        standortTeilen = l.teilen
    }

    fun abmelden(googleLoesen: Boolean = false) {
        val schluessel = tresor.schluessel
        val server = verbindung()
        // The key and connection are read before allesVergessen runs, so the background send uses
        // the values from the moment of sign-out. The screen changes without waiting for the
        // server.
        if (schluessel != null) hintergrund.launch { abmelden(server, schluessel, googleLoesen) }
        allesVergessen(Loeschregel.Anlass.SelbstAbgemeldet)
        seite = Seite.Anmelden
    }

    fun neuAnmelden() {
        // Clears local state without telling the server.
        allesVergessen(Loeschregel.Anlass.SelbstAbgemeldet)
        seite = Seite.Anmelden
    }

    /** Loescht den gespeicherten Zustand. Bei Gesperrt bleiben Abwesenheiten, Antraege, Kacheln,
     *  Anfragen, Zaehler und der Sperrstand erhalten. */
    private fun allesVergessen(anlass: Loeschregel.Anlass) {
        Abmeldung.vergessen(kontext, anlass)
        standortTeilen = false
        tag = null
        tagOhneNetz = false
        setAndererTag(null)
        tagVorrat.clear()
        kalenderFuer = null
        kalenderAlle = false
        // A lock keeps absences, requests, tiles, inquiries, counters and the lock state. Only the
        // day, calendar and location state are cleared.
        if (anlass == Loeschregel.Anlass.Gesperrt) return
        abwesenheiten = emptyList()
        antraege = emptyList()
        kacheln = null
        anfragen = emptyList()
        teamUngelesen = 0
        klientenZahl = 0
        Sperrstand.zuruecksetzen()
        sperreAnZustand = tresor.sperreAn
        codeDa = false
    }

    /** Schickt und gibt eine Ablehnung an ablehnungVerarbeiten weiter. */
    private suspend fun schickenRoh(pfad: String, inhalt: JSONObject): Result<JSONObject> =
        verbindung().post(pfad, tresor.schluessel, inhalt).let { antwort ->
            when (antwort) {
                is Verbindung.Antwort.Ok -> Result.success(antwort.json)
                is Verbindung.Antwort.Fehler -> {
                    // Every rejection goes to ablehnungVerarbeiten first. The failure's message is
                    // the server's word itself.
                    ablehnungVerarbeiten(antwort.wort)
                    Result.failure(Exception(antwort.wort))
                }
            }
        }

    /** Prueft das Zeichen fuer die Familie beim Server. */
    suspend fun mePruefen(zeichen: String, familie: String): Result<MeScan> =
        schickenRoh("me/pruefen", JSONObject().put("zeichen", zeichen).put("familie", familie))
            .map { MeLesen.scan(it) }

    /** Verbindet die Person; liefert die vom Server vergebene Id. */
    suspend fun meVerbinden(zeichen: String, familie: String, person: Int): Result<Int> =
        schickenRoh("me/verbinden", JSONObject().put("zeichen", zeichen).put("familie", familie)
            .put("person", person)).map { it.optInt("id") }

    /** Fragt den Stand der Verbindung mit dieser Id ab. */
    suspend fun meStand(id: Int): Result<String> =
        holen("me/stand/$id") { it.optString("stand") }

    /** Holt den Kasten. Null, wenn der Server ablehnt. */
    suspend fun meKasten(kennung: String): MeKasten? =
        when (val antwort = verbindung().get("me/kasten/$kennung", tresor.schluessel)) {
            is Verbindung.Antwort.Ok -> MeKastenLesen.kasten(antwort.json)
            is Verbindung.Antwort.Fehler -> {
                ablehnungVerarbeiten(antwort.wort)
                null
            }
        }

    // --- Moderator ---

    var moderatorLink by mutableStateOf<String?>(null)

    /** Die zum Link gehoerenden Daten, falls der Link eingeloest wurde. */
    val modZugang: ModZugang?
        get() = tresor.abgelegt("moderator")?.let {
            // Unparseable stored JSON or a blank key both yield null, meaning no moderator access.
            runCatching { JSONObject(it) }.getOrNull()?.let { obj ->
                ModZugang(obj.optString("adresse"), obj.optString("schluessel"))
                    .takeIf { m -> m.schluessel.isNotBlank() }
            }
        }

    /** Den persoenlichen Link einloesen. Null bei Erfolg, sonst ein Wort fuer die
     *  Rueckmeldung. Die im Link genannte Adresse geht durch traegerAdresse. */
    suspend fun moderatorVerbinden(inhalt: String): String? {
        val link = runCatching { Uri.parse(inhalt.trim()) }.getOrNull()
            ?: return "qr"
        if (link.scheme != "evmenix-unterwegs" || link.host != "moderation") return "qr"
        val adresse = link.getQueryParameter("adresse") ?: return "qr"
        val schluessel = link.getQueryParameter("t") ?: return "qr"
        // Keys shorter than 20 characters are rejected before any network call.
        if (schluessel.length < 20) return "qr"
        // Splits "host:port", so "a.b:8443" gives host "a.b" and port 8443. Without a colon, or
        // with a non-numeric port, the port is -1 and traegerAdresse decides. A null result is
        // reported as "qr".
        val traeger = traegerAdresse(adresse.substringBefore(':'), adresse.substringAfter(':', "").toIntOrNull() ?: -1)
            ?: return "qr"
        val server = Verbindung(traeger, entwicklung, aktualisierer.meineVersion)
        // Moderation sends the key from the link, not tresor.schluessel.
        return when (val antwort = server.get("moderation", schluessel)) {
            is Verbindung.Antwort.Ok -> {
                // The address checked by traegerAdresse is stored, not the raw one from the link.
                // Access is stored only after the server accepts the link key.
                tresor.ablegen("moderator", JSONObject().put("adresse", traeger).put("schluessel", schluessel).toString())
                seite = Seite.Moderation
                null
            }
            is Verbindung.Antwort.Fehler -> antwort.wort
        }
    }

    private fun modVerbindung(): Pair<Verbindung, String>? = modZugang?.let {
        Verbindung(it.adresse, entwicklung, aktualisierer.meineVersion) to it.schluessel
    }

    /** Meldet die Moderation ab, wenn der Server "abgemeldet" antwortet. */
    private fun modAbgemeldet(wort: String) {
        // Only "abgemeldet" removes the stored access. Any other word leaves it in place.
        if (wort == "abgemeldet") { tresor.ablageWeg("moderator"); seite = Seite.Anmelden }
    }

    // ----- Moderation -----
    suspend fun modListe(): Result<ModListe> {
        // With no moderator connection this fails with "abgemeldet" before any request is sent.
        val (v, token) = modVerbindung() ?: return Result.failure(Exception("abgemeldet"))
        return when (val antwort = v.get("moderation", token)) {
            is Verbindung.Antwort.Ok -> Result.success(MeLesen.modListe(antwort.json))
            is Verbindung.Antwort.Fehler -> { modAbgemeldet(antwort.wort); Result.failure(Exception(antwort.wort)) }
        }
    }

    suspend fun modPaar(fall: Int): Result<ModPaar> {
        val (v, token) = modVerbindung() ?: return Result.failure(Exception("abgemeldet"))
        return when (val antwort = v.get("moderation/$fall", token)) {
            is Verbindung.Antwort.Ok -> Result.success(MeLesen.modPaar(antwort.json))
            is Verbindung.Antwort.Fehler -> { modAbgemeldet(antwort.wort); Result.failure(Exception(antwort.wort)) }
        }
    }

    /** Schickt Text und Grund (jeweils getrimmt) zum Fall; liefert "ok" und "satz" der Antwort. */
    suspend fun modSchreiben(fall: Int, text: String, grund: String):
            Result<Pair<Boolean, String>> {
        val (v, token) = modVerbindung() ?: return Result.failure(Exception("abgemeldet"))
        val body = JSONObject().put("text", text.trim()).put("grund", grund.trim())
        return when (val antwort = v.post("moderation/$fall/schreiben", token, body)) {
            is Verbindung.Antwort.Ok -> Result.success(
                antwort.json.optBoolean("ok") to antwort.json.optString("satz"))
            is Verbindung.Antwort.Fehler -> {
                modAbgemeldet(antwort.wort); Result.failure(Exception(antwort.wort))
            }
        }
    }

    suspend fun modAntwort(fall: Int, ja: Boolean): Result<Boolean> {
        val (v, token) = modVerbindung() ?: return Result.failure(Exception("abgemeldet"))
        return when (val antwort = v.post("moderation/$fall/antwort", token,
            JSONObject().put("ja", ja))) {
            is Verbindung.Antwort.Ok -> Result.success(true)
            is Verbindung.Antwort.Fehler -> { modAbgemeldet(antwort.wort); Result.failure(Exception(antwort.wort)) }
        }
    }

    suspend fun modBeenden(fall: Int): Result<Boolean> {
        val (v, token) = modVerbindung() ?: return Result.failure(Exception("abgemeldet"))
        return when (val antwort = v.post("moderation/$fall/beenden", token, JSONObject())) {
            is Verbindung.Antwort.Ok -> Result.success(antwort.json.optBoolean("ok"))
            is Verbindung.Antwort.Fehler -> { modAbgemeldet(antwort.wort); Result.failure(Exception(antwort.wort)) }
        }
    }

    fun moderatorAbmelden() {
        tresor.ablageWeg("moderator")
        seite = Seite.Anmelden
    }

    /**
     * Unknown words are ignored and leave the page unchanged; "zu_alt" changes no page.
     */
    private fun ablehnungVerarbeiten(wort: String) {
        when (wort) {
            "abgemeldet" -> { allesVergessen(Loeschregel.Anlass.VomServerAbgemeldet); seite = Seite.Abgemeldet }
            "gesperrt" -> { allesVergessen(Loeschregel.Anlass.Gesperrt); seite = Seite.Gesperrt }
            "wartet" -> seite = Seite.Wartet
            "zu_alt" -> zuAlt = true
        }
    }

    /** Liegen noch Entwürfe, Fahrtpost oder wartende Belege vor? */
    fun wartetNochEtwas(): Boolean =
        tresor.entwuerfeDa() || Fahrtpost.alle(kontext).isNotEmpty()
            || Belege.wartend(kontext) > 0

    // ----- Sperre -----

    val gesperrt: Boolean
        get() = Sperrstand.gesperrt

    /** Soll die App hinter dem Sperrfenster überhaupt zu sein? */
    var sperreAn: Boolean
        get() = sperreAnZustand
        set(wert) { tresor.sperreAn = wert; sperreAnZustand = wert }

    private var sperreAnZustand: Boolean by mutableStateOf(tresor.sperreAn)

    /** Ist auf diesem Gerät irgendein Bildschirmschloss eingerichtet? */
    fun geraetGesichert(): Boolean {
        val km = kontext.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as an unsecured device.
        return km?.isDeviceSecure == true
    }

    /** Sperre an, aber kein System-Schloss und kein eigener Code → erst mal ein Code her. */
    val codeFestlegenNoetig: Boolean
        get() = seite == Seite.Drin && sperreAn && !geraetGesichert() && !codeDa

    /**
     * Mirrors whether a hash is stored; codeFestlegen and sperreAusschalten keep it in step with
     * tresor.sperrCode.
     */
    private var codeDa: Boolean by mutableStateOf(tresor.sperrCode != null)

    fun vorne() {
        // A missing key while still on Drin counts as a server logout, so everything is wiped
        // before the lock state is set below.
        if (seite == Seite.Drin && tresor.schluessel == null) {
            ablehnungVerarbeiten("abgemeldet")
        }
        // Runs after the possible logout above, so the lock only arms for a page that is still
        // Drin with sperreAn set.
        Sperrstand.vorne(seite == Seite.Drin && sperreAn, System.currentTimeMillis())
    }

    fun hinten() {
        Sperrstand.hinten(System.currentTimeMillis())
    }

    fun entsperrt() {
        Sperrstand.entsperrt()
    }

    fun codeFestlegen(code: String) {
        tresor.sperrCode = Sperrregel.hashErzeugen(code)
        codeDa = true
        // A freshly set code unlocks at once, so the user is not asked for it straight away.
        Sperrstand.entsperrt()
    }

    /** Wann die Fehlversuch-Pause endet. */
    val pauseBis: Long
        get() = Sperrstand.pauseBis

    /** Stimmt der eigene Code? Während einer Fehlversuch-Pause wird nicht geprüft. */
    fun codePruefen(code: String): Boolean {
        // During a pause this returns false without recording a failed attempt, so retrying cannot
        // lengthen the pause.
        if (System.currentTimeMillis() < Sperrstand.pauseBis) return false
        return if (Sperrregel.hashPasst(code, tresor.sperrCode)) {
            Sperrstand.entsperrt(); true
        } else { Sperrstand.fehlversuch(System.currentTimeMillis()); false }
    }

    /** "Keine Sperre" ausgewählt: Einstellung aus, Code weg. */
    fun sperreAusschalten() {
        // The setter also writes tresor.sperreAn, so the choice persists.
        sperreAn = false
        tresor.sperrCode = null
        codeDa = false
        Sperrstand.entsperrt()
    }

    // Der vom Nutzer vergebene Geraetename (hoechstens 100 Zeichen), sonst Hersteller und Modell.
    private fun handyName(): String {
        // A failed read counts as no name, as does a blank one, so both fall back to manufacturer
        // and model.
        val name = runCatching { Settings.Global.getString(kontext.contentResolver, "device_name") }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (name != null) return name.take(100)
        // Locale.ROOT keeps capitalization independent of the device language.
        val hersteller = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val modell = Build.MODEL
        // Skips the manufacturer when the model already begins with it, case ignored: "Samsung"
        // with model "samsung X1" gives "samsung X1", not "Samsung samsung X1".
        return if (!modell.startsWith(hersteller, ignoreCase = true)) "$hersteller $modell" else modell
    }

    sealed interface BonStand {
        data object Wartet : BonStand
        data class Fehler(val wort: String) : BonStand
        data class Da(val meldung: String, val familien: List<HgFamilie>?) : BonStand
        data class Abgelehnt(val meldung: String) : BonStand
    }

    sealed interface FahrtTat {
        data object AufDemHandy : FahrtTat
        data class Fehler(val wort: String) : FahrtTat
        data class Da(val json: JSONObject, val quittungen: Int, val quittungWartet: Boolean) : FahrtTat
        data class Abgelehnt(val json: JSONObject) : FahrtTat
    }

    data class QrAnmeldung(val adresse: String, val code: String)
}
