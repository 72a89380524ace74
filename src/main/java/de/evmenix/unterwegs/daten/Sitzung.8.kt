package de.evmenix.unterwegs.daten

import android.content.Context
import org.json.JSONObject

class Sitzung(private val kontext: Context, private val tresor: Tresor) {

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
                setTeamUngelesen(liste.gespraeche.sumOf { it.ungelesen })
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
            setKlientenZahl(liste.zahl)
        }

    suspend fun klientenFaden(person: Int, fall: Int, neu: Boolean): Result<KlientFaden> {
        // For person 3, fall 7 and neu, the path is "klientenchat/3/7?neu=1".
        val pfad = "klientenchat/$person/$fall" + if (neu) "?neu=1" else ""
        return holen(pfad, ::klientFadenAus)
    }

}
