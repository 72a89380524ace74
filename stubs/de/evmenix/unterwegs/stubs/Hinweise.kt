// Ersatzserver, Hintergrund-Hinweise (J29): GET hinweise, was für die Fachkraft gerade ansteht, aus dem
// Stand der anderen Bereiche gezählt: die Nummern der offenen Vertretungsanfragen an sie („anfragen"),
// ihrer offenen Aufgaben, ihrer entschiedenen Anträge und der ungesehenen Glückwünsche zu ihrem letzten
// Geburtstag, dazu die Zahl der ungelesenen Team-Nachrichten an sie („teamgespraeche", Schlüssel
// „d-A-B" zwischen zwei Fachkräften, „l-F" zwischen Fachkraft F und der Leitung). Die App vergleicht
// mit ihrer letzten Antwort und meldet, was dazugekommen ist.
package de.evmenix.unterwegs.stubs

import org.json.JSONArray
import org.json.JSONObject

private fun nummern(l: List<JSONObject>) = JSONArray(l.map { it.optInt("id") })

/** Ob [ich] im Team-Gespräch mit dem Schlüssel [s] mitliest. */
private fun imGespraech(ich: JSONObject, s: String): Boolean {
    val teile = s.split('-')
    val fk = ich.optInt("fk").toString()
    return when (teile[0]) {
        "d" -> fk in teile.drop(1)
        "l" -> teile.getOrNull(1) == fk || ich.optBoolean("leitung")
        else -> false
    }
}

internal fun Traegerserver.hinweiseWege() {
    weg("GET", "hinweise") { a ->
        val ich = ich(a)
        val fk = ich.optInt("fk")
        val antraege = liste("antraege").filter { it.optInt("fk") == fk }
        fun entschieden(stand: String) = nummern(antraege.filter { it.optString("stand") == stand })
        val team = liste("teamgespraeche").filter { imGespraech(ich, it.optString("schluessel")) }
            .sumOf { g ->
                val n = g.getJSONArray("nachrichten")
                (0 until n.length()).map { n.getJSONObject(it) }.count { m ->
                    val gelesen = m.optJSONArray("gelesen") ?: JSONArray()
                    m.optInt("von") != fk && (0 until gelesen.length()).none { gelesen.optInt(it) == fk }
                }
            }
        ok(
            JSONObject()
                .put("vertretung", nummern(liste("anfragen").filter { it.optInt("an") == fk && it.optString("stand") == "offen" }))
                .put("aufgaben", nummern(liste("aufgaben").filter { it.optInt("fk") == fk && it.optString("stand") != "erledigt" }))
                .put("team", team)
                .put("antraege_genehmigt", entschieden("genehmigt"))
                .put("antraege_abgelehnt", entschieden("abgelehnt"))
                .put("antraege_zurueck", entschieden("zurueckgegeben"))
                .put("glueckwuensche", nummern(glueckwuenscheAn(ich).filter { !it.optBoolean("gesehen") })),
        )
    }
}
