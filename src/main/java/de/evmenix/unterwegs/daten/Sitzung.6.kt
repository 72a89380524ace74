package de.evmenix.unterwegs.daten

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Zugang der App zum Server: Daten holen, Änderungen schicken, Belege hochladen.
 */
class Sitzung(
    /** Zum Zurücklegen von Belegen, wenn kein Netz da ist. */
    private val kontext: Context,
    private val tresor: Tresor,
) {

    // --- Aufgaben ------------------------------------------------------------

    suspend fun aufgabe(id: Int): Result<AufgabeGanz> =
        holen("aufgaben/$id", AufgabeGanz::ausJson)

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
        holen("handgeld?zeit=${enc(zeit)}", Handgeld::ausJson)

    /**
     * Lädt einen Beleg hoch. Ohne Netz wird er für später zurückgelegt.
     */
    private suspend fun bonSchicken(pfad: String, beleg: Beleg): BonStand =
        when (val a = verbindung().hochladen(pfad, tresor.schluessel, beleg.bytes, beleg.mime)) {
            is Verbindung.Antwort.Ok ->
                if (a.json.optBoolean("ok"))
                    // A successful reply with ok=false becomes Abgelehnt, not Fehler. A missing
                    // "stand" object yields null family data.
                    BonStand.Da(a.json.optString("meldung"), a.json.optJSONObject("stand")?.hgFamilienAus())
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
                    a.json.optJSONObject("stand")?.hgFamilienAus(),
                ))
            }
            is Verbindung.Antwort.Fehler -> { ablehnungVerarbeiten(a.wort); Result.failure(Exception(a.wort)) }
        }
    }
}
