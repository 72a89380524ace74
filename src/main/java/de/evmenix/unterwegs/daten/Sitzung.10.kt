package de.evmenix.unterwegs.daten

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 10 of 12 of the class Sitzung, which manages the user's session with the server:
// sending requests, the "me" lookups, moderator access via QR links, and resetting the stored state on sign-out.
// Members used here that are declared in other parts:
//   private fun setSeite(seite: Seite)
//   private fun setTag(tag: Tag?)
//   private fun setTagOhneNetz(wert: Boolean)
//   private fun setAbwesenheiten(liste: List<Abwesenheit>)
//   private fun setAntraege(liste: List<Antrag>)
//   private fun setKacheln(kacheln: Kacheln?)
//   private fun setTeamUngelesen(anzahl: Int)
//   private fun setKlientenZahl(anzahl: Int)
//   private fun setAnfragen(liste: List<Anfrage>)
//   private fun verbindung(adresse: String? = null): Verbindung
//   private fun traegerAdresse(host: String, port: Int): String?
//   fun setKalenderFuer(fachkraft: Fachkraft?)
//   fun setKalenderAlle(wert: Boolean)
//   private fun setAndererTag(tag: Tag?)
//   private suspend fun <T> holen(pfad: String, bau: (JSONObject) -> T): Result<T>
//   private fun setStandortTeilen(wert: Boolean)
//   private fun ablehnungVerarbeiten(wort: String)
//   private fun setSperreAnZustand(wert: Boolean)
//   private fun setCodeDa(wert: Boolean)
class Sitzung(
    kontext: Context,
    private val entwicklung: Boolean,
    private val aktualisierer: Aktualisierer,
) {

    /**
     * The application context keeps the session from holding on to an Activity.
     */
    private val kontext = kontext.applicationContext
    private val tresor = Tresor(this.kontext)

    /** Welcher Bildschirm gerade stehen soll. */
    enum class Seite { Anmelden, Wartet, Drin, Abgemeldet, Gesperrt, Moderation }

    private fun standortMerken(l: Standortlage) {
        // The choice is remembered only when sharing is on and the reason is not "aus". The
        // visible state follows teilen alone.
        StandortTeilen.wahlMerken(kontext, l.teilen && l.grund != "aus")
        setStandortTeilen(l.teilen)
    }

    fun abmelden(googleLoesen: Boolean = false) {
        val worker = tresor.schluessel
        val server = verbindung()
        // The key and connection are read before allesVergessen runs, so the background send uses
        // the values from the moment of sign-out. The screen changes without waiting for the
        // server.
        if (worker != null) hintergrund.launch { abmeldenSenden(server, worker, googleLoesen) }
        allesVergessen(Loeschregel.Anlass.SelbstAbgemeldet)
        setSeite(Seite.Anmelden)
    }

    fun neuAnmelden() {
        // Clears local state without telling the server.
        allesVergessen(Loeschregel.Anlass.SelbstAbgemeldet)
        setSeite(Seite.Anmelden)
    }

    /** Loescht den gespeicherten Zustand. Bei Gesperrt bleiben Abwesenheiten, Antraege, Kacheln,
     *  Anfragen, Zaehler und der Sperrstand erhalten. */
    private fun allesVergessen(anlass: Loeschregel.Anlass) {
        Abmeldung.vergessen(kontext, anlass)
        setStandortTeilen(false)
        setTag(null)
        setTagOhneNetz(false)
        setAndererTag(null)
        tagVorrat.clear()
        setKalenderFuer(null)
        setKalenderAlle(false)
        // A lock keeps absences, requests, tiles, inquiries, counters and the lock state. Only the
        // day, calendar and location state are cleared.
        if (anlass == Loeschregel.Anlass.Gesperrt) return
        setAbwesenheiten(emptyList())
        setAntraege(emptyList())
        setKacheln(null)
        setAnfragen(emptyList())
        setTeamUngelesen(0)
        setKlientenZahl(0)
        Sperrstand.zuruecksetzen()
        setSperreAnZustand(tresor.sperreAn)
        setCodeDa(false)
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
        val geber = link.getQueryParameter("adresse") ?: return "qr"
        val schluessel = link.getQueryParameter("t") ?: return "qr"
        // Keys shorter than 20 characters are rejected before any network call.
        if (schluessel.length < 20) return "qr"
        // Splits "host:port", so "a.b:8443" gives host "a.b" and port 8443. Without a colon, or
        // with a non-numeric port, the port is -1 and traegerAdresse decides. A null result is
        // reported as "qr".
        val traeger = traegerAdresse(geber.substringBefore(':'), geber.substringAfter(':', "").toIntOrNull() ?: -1)
            ?: return "qr"
        val server = Verbindung(traeger, entwicklung, aktualisierer.meineVersion)
        // Moderation sends the key from the link, not tresor.schluessel.
        return when (val antwort = server.get("moderation", schluessel)) {
            is Verbindung.Antwort.Ok -> {
                // The address checked by traegerAdresse is stored, not the raw one from the link.
                // Access is stored only after the server accepts the link key.
                tresor.ablegen("moderator", JSONObject().put("adresse", traeger).put("schluessel", schluessel).toString())
                setSeite(Seite.Moderation)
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
        if (wort == "abgemeldet") { tresor.ablageWeg("moderator"); setSeite(Seite.Anmelden) }
    }

    private val tagVorrat = mutableStateMapOf<String, Tag>()
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later sign-out sends still
     * run.
     */
    private val hintergrund = CoroutineScope(Dispatchers.IO + SupervisorJob())
}
