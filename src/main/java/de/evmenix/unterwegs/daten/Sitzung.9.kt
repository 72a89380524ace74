package de.evmenix.unterwegs.daten

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class Sitzung {
    private val tresor: Tresor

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

    var wiederDa by mutableStateOf(0)
    var oeffnen: String by mutableStateOf("")

    var standortTeilen by mutableStateOf(false)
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
}
