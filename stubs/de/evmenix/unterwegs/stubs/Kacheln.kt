// Ersatzserver, Bereich Menü (J7): die Zahlen der Kacheln (GET kacheln), aus dem Stand gezählt.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

internal fun Traegerserver.kachelnWege() {
    weg("GET", "kacheln") { a ->
        val fk = ich(a).optInt("fk")
        val heute = heute()
        val abHeute = liste("termine").filter { !LocalDate.parse(it.optString("tag")).isBefore(heute) }
        val vertretung = JSONObject()
            .put("anfragen", liste("anfragen").count { it.optInt("an") == fk && it.optString("stand") == "offen" })
            .put("einsaetze", abHeute.count { it.optInt("vertreten_von") == fk })
            .put("luecken", abHeute.count { it.optInt("fk") != fk && istLuecke(it) })
        val offen = liste("aufgaben").filter { it.optInt("fk") == fk && it.optString("stand") != "erledigt" }
        val aufgaben = JSONObject().put("offen", offen.size)
            .put("faellig", offen.count { it.optString("faellig").let { f -> f.isNotEmpty() && !LocalDate.parse(f).isAfter(heute) } })
        val handgeld = JSONObject().put("da", traeger.optBoolean("handgeld"))
            .put("karten", liste("familien").count { it.optInt("fk") == fk && it.optString("karte").isNotEmpty() })
        // Vergangene eigene Termine mit Weg (kein Dienst, nicht ausgefallen), zu denen noch keine Fahrt eingereicht ist.
        val fahrtkosten = JSONObject().put("da", traeger.optBoolean("fahrtkosten"))
            .put("offen", liste("termine").count {
                wahrnehmend(it) == fk && LocalDate.parse(it.optString("tag")).isBefore(heute) &&
                    it.optString("bereich") != "Dienst" && it.optString("stand") != "ausgefallen" && !it.optBoolean("fahrt")
            })
        // Die jüngste Monatsabrechnung: „kurz" nennt, was zu tun ist; ohne „kurz" ist alles bestätigt (Haken im Menü).
        val abrechnung = JSONObject().put("da", false)
        liste("monatsabrechnungen").filter { it.optInt("fk") == fk }.maxByOrNull { it.optString("monat") }?.let { m ->
            val monat = YearMonth.parse(m.optString("monat")).format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.GERMANY))
            val (kurz, satz) = when (m.optString("stand")) {
                "offen" -> "prüfen" to "$monat: bitte prüfen und bestätigen"
                "bestaetigt" -> "" to "$monat ist bestätigt"
                else -> "" to "$monat ist abgerechnet"
            }
            abrechnung.put("da", true).put("kurz", kurz).put("satz", satz)
        }
        ok(
            JSONObject().put("vertretung", vertretung).put("aufgaben", aufgaben).put("handgeld", handgeld)
                .put("fahrtkosten", fahrtkosten).put("abrechnung", abrechnung),
        )
    }
}
