package de.evmenix.unterwegs.daten

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
    var kalenderFuer: Int? by mutableStateOf(null)

    // Ob der Kalender alle zeigt.
    var kalenderAlle by mutableStateOf(false)

    // Das Datum, für das der Kalender zuletzt eingestellt wurde.
    private var kalenderStand = LocalDate.now().toString()

    // Meldung zum Kalender.
    var kalenderMeldung by mutableStateOf<Meldung?>(null)

    // Ein einzelner anderer Tag, der zusätzlich angesehen wird.
    var andererTag by mutableStateOf<Tag?>(null)
    var andererTagFehler by mutableStateOf<String?>(null)
    var andererTagLaedt by mutableStateOf(false)
    // Zwischengespeicherte Tage.
    private val tagVorrat = mutableStateMapOf<String, Tag>()
    var wiederDa by mutableStateOf(0)
    var oeffnen by mutableStateOf<String?>(null)
    var standortTeilen by mutableStateOf(StandortTeilen.teilt(context))
    /**
     * With SupervisorJob, a failing coroutine does not cancel the others in this scope.
     */
    private val hintergrund = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var moderatorLink by mutableStateOf<String?>(null)
    private var sperreAnZustand by mutableStateOf(tresor.sperreAn)
    var codeDa by mutableStateOf(tresor.sperrCode != null)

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

    private companion object QrMuster {
        const val ALLE = -1
        /**
         * Exactly 40 ASCII letters or digits, anchored at both ends.
         */
        val QR_CODE = Regex("^[A-Za-z0-9]{40}$")
    }
}
