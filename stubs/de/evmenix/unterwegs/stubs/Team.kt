// Ersatzserver, Bereich Team-Nachrichten (J12): die Gespräche und Kontakte im Team (GET team), ein
// Gespräch lesen (GET team/<schluessel>, macht es für den Leser gelesen) und hineinschreiben
// (POST team/<schluessel>). Schlüssel: „d-A-B" das Gespräch der Fachkräfte A < B, „l-F" das von
// Fachkraft F mit der Teamleitung (jede mit Leitung liest und schreibt darin). Saat: „teamgespraeche".
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.teamWege() {
    weg("GET", "team") { a -> ok(teamliste(ich(a))) }
    weg("GET", "team/{schluessel}") { a ->
        val ich = ich(a)
        val s = teamSchluessel(ich, a.teil("schluessel"))
        val fk = ich.optInt("fk")
        teamGespraech(s)?.let { g -> objekteVon(g.getJSONArray("nachrichten")).forEach { it.getJSONArray("gelesen").gelesenVon(fk) } }
        ok(teamNachrichten(ich, s))
    }
    weg("POST", "team/{schluessel}") { a ->
        val ich = ich(a)
        val s = teamSchluessel(ich, a.teil("schluessel"))
        val text = a.inhalt.optString("text").trim()
        if (text.isEmpty()) throw Abgelehnt(400, "leer")
        val g = teamGespraech(s) ?: JSONObject().put("schluessel", s).put("nachrichten", JSONArray()).also {
            if (!daten.has("teamgespraeche")) daten.put("teamgespraeche", JSONArray())
            daten.getJSONArray("teamgespraeche").put(it)
        }
        val id = (liste("teamgespraeche").flatMap { objekteVon(it.getJSONArray("nachrichten")) }.maxOfOrNull { it.optInt("id") } ?: 0) + 1
        val jetzt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        g.getJSONArray("nachrichten").put(
            JSONObject().put("id", id).put("von", ich.optInt("fk")).put("text", text)
                .put("tag", heute().toString()).put("uhr", jetzt).put("gelesen", JSONArray().put(ich.optInt("fk"))),
        )
        ok(teamNachrichten(ich, s))
    }
}

private fun objekteVon(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

private fun JSONArray.gelesenVon(fk: Int) {
    if ((0 until length()).none { optInt(it) == fk }) put(fk)
}

private fun Traegerserver.teamGespraech(s: String): JSONObject? = liste("teamgespraeche").firstOrNull { it.optString("schluessel") == s }

/** Die freigeschalteten Fachkräfte außer [ich]. */
private fun Traegerserver.kollegen(ich: JSONObject): List<JSONObject> =
    liste("fachkraefte").filter { it.optInt("fk") != ich.optInt("fk") && it.optString("status") == "frei" }

/** Ob [ich] das Gespräch [s] führen darf; ein anderes bekommt „unbekannt" (404). */
private fun Traegerserver.teamSchluessel(ich: JSONObject, s: String): String {
    val fk = ich.optInt("fk")
    val teile = s.split('-')
    val zahlen = teile.drop(1).map { it.toIntOrNull() ?: -1 }
    val darf = when {
        teile[0] == "d" && zahlen.size == 2 -> zahlen[0] < zahlen[1] && fk in zahlen &&
            zahlen.all { z -> z == fk || kollegen(ich).any { it.optInt("fk") == z } }
        teile[0] == "l" && zahlen.size == 1 -> fachkraft(zahlen[0])?.let { !it.optBoolean("leitung") } == true &&
            (zahlen[0] == fk || ich.optBoolean("leitung"))
        else -> false
    }
    if (!darf) throw Abgelehnt(404, "unbekannt")
    return s
}

/** Der Name des Gesprächs [s], wie [ich] ihn sieht. */
private fun Traegerserver.teamName(ich: JSONObject, s: String): String {
    val fk = ich.optInt("fk")
    val andere = s.split('-').drop(1).map { it.toInt() }.firstOrNull { it != fk }
    val name = andere?.let { fachkraft(it)?.optString("name") } ?: ""
    return when {
        s.startsWith("d-") -> name
        andere == null -> "Teamleitung"
        else -> "Teamleitung · $name"
    }
}

private fun am(n: JSONObject): String =
    LocalDate.parse(n.optString("tag")).atTime(LocalTime.parse(n.optString("uhr")))
        .atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

private fun Traegerserver.teamNachrichten(ich: JSONObject, s: String): JSONObject {
    val fk = ich.optInt("fk")
    val liste = teamGespraech(s)?.let { objekteVon(it.getJSONArray("nachrichten")) } ?: emptyList()
    return JSONObject().put("nachrichten", JSONArray(liste.map {
        JSONObject().put("id", it.optInt("id")).put("ich", it.optInt("von") == fk)
            .put("autor", fachkraft(it.optInt("von"))?.optString("name") ?: "").put("text", it.optString("text")).put("am", am(it))
    }))
}

/** GET team: die Gespräche von [ich] mit den ungelesenen, neueste zuerst, dazu wem es schreiben kann. */
private fun Traegerserver.teamliste(ich: JSONObject): JSONObject {
    val fk = ich.optInt("fk")
    val leitung = ich.optBoolean("leitung")
    val gespraeche = liste("teamgespraeche").filter { g ->
        objekteVon(g.getJSONArray("nachrichten")).isNotEmpty() &&
            runCatching { teamSchluessel(ich, g.optString("schluessel")) }.isSuccess
    }.map { g ->
        val n = objekteVon(g.getJSONArray("nachrichten"))
        val s = g.optString("schluessel")
        JSONObject().put("schluessel", s).put("name", teamName(ich, s)).put("letzte", n.last().optString("text"))
            .put("letzte_am", am(n.last()))
            .put("ungelesen", n.count { m -> m.optInt("von") != fk && (0 until m.getJSONArray("gelesen").length()).none { m.getJSONArray("gelesen").optInt(it) == fk } })
    }.sortedByDescending { it.optString("letzte_am") }
    val kontakte = kollegen(ich).map {
        val k = it.optInt("fk")
        JSONObject().put("name", it.optString("name")).put("direkt", "d-${minOf(fk, k)}-${maxOf(fk, k)}")
            .put("leitung", if (leitung && !it.optBoolean("leitung")) "l-$k" else null)
    } + if (leitung) emptyList() else listOf(JSONObject().put("name", "Teamleitung").put("direkt", "l-$fk"))
    return JSONObject().put("gespraeche", JSONArray(gespraeche)).put("kontakte", JSONArray(kontakte)).put("leitung", leitung)
}
