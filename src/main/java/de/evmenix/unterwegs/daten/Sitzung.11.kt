package de.evmenix.unterwegs.daten

import android.app.KeyguardManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class Sitzung(
    private val kontext: Context,
    private val tresor: Tresor
) {
    enum class Seite { Anmelden, Wartet, Drin, Abgemeldet, Gesperrt, Moderation }

    /**
     * Order matters: istAngelegt wins even without a token, and a token without a key opens on
     * Abgemeldet rather than Anmelden.
     */
    private var zustand by mutableStateOf(
        when {
            tresor.istAngelegt -> Seite.Moderation
            tresor.token == null -> Seite.Anmelden
            tresor.schluessel == null -> Seite.Abgemeldet
            else -> Seite.Drin
        }
    )
    var seite: Seite
        get() = zustand
        /**
         * Writing goes through Compose state, so observers recompose on every page change.
         */
        private set(value) { zustand = value }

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
            "zu_alt" -> setZuAlt(true)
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

}
