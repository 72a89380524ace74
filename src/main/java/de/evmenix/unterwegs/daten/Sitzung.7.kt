package de.evmenix.unterwegs.daten

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class Sitzung(private val kontext: Context, private val tresor: Tresor) {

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
        val tat = tresor.schluessel
        when (val a = verbindung().post(pfad, tat, inhalt)) {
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
                for ((tor, beleg, quittungsVorgang) in
                    quittungen.mapIndexed { i, b -> Triple(id, b, "$vorgang-q$i") } +
                        listOfNotNull(parken?.let { Triple(parkenId, it, "$vorgang-p") })) {
                    // A photo without a server id or without a key is skipped and counts neither
                    // as sent nor as waiting.
                    if (tor <= 0 || tat == null) continue
                    // Only true counts as sent; a single null marks the whole trip as waiting, and
                    // false is dropped.
                    when (Fahrtpost.quittungSchicken(kontext, verbindung(), tat, tor, monat, beleg, quittungsVorgang)) {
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
        val tat = tresor.schluessel ?: return BonStand.Fehler("abgemeldet")
        // Each follow-up gets a fresh key, unrelated to the trip's.
        val vorgang = UUID.randomUUID().toString()
        return when (Fahrtpost.quittungSchicken(kontext, verbindung(), tat, id, monat, beleg, vorgang)) {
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
        val tat = tresor.schluessel ?: return 0
        return Fahrtpost.senden(kontext, verbindung(), tat).angekommen
    }


}
