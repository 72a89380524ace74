// Ersatzserver, Bereich Klienten (J15): die Familienliste (GET familien), eigene, einer Fachkraft oder alle.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.familienWege() {
    // ?alle=1 alle Familien des Trägers (nur Leitung), ?fk=N die einer Fachkraft; sonst die eigenen
    // und, unter „vertretungen", die, die man gerade vertritt.
    weg("GET", "familien") { a ->
        val ich = ich(a)
        val alle = a.fragen["alle"] == "1"
        if (alle && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
        val fuer = a.fragen["fk"]?.let { it.toIntOrNull()?.takeIf { fk -> fachkraft(fk) != null } ?: throw Abgelehnt(404, "nicht_da") }
            ?: ich.optInt("fk")
        val fremd = alle || fuer != ich.optInt("fk")
        val familien = liste("familien").filter { alle || it.optInt("fk") == fuer }
        val vertretungen = if (alle) emptyList() else liste("familien").filter { it.optJSONObject("vertretung")?.optInt("fk") == fuer }
        ok(
            JSONObject().put("alle_moeglich", ich.optBoolean("leitung")).put("alle", alle)
                .put("familien", JSONArray(familien.map { familieKarte(it, fremd) }))
                .put("vertretungen", JSONArray(vertretungen.map { familieKarte(it, true) })),
        )
    }
}

internal fun Traegerserver.familie(id: String): JSONObject? = liste("familien").firstOrNull { it.optString("id") == id }

/**
 * Eine Familie, wie die App sie in der Liste liest: Kinder mit Alter, der nächste Termin, Marken
 * (dazu „Dokumentation fehlt", solange ein Termin undokumentiert ist), die Vertretung und, mit
 * [mitFachkraft], wer zuständig ist.
 */
internal fun Traegerserver.familieKarte(f: JSONObject, mitFachkraft: Boolean): JSONObject {
    val heute = heute()
    val id = f.optString("id")
    val personen = f.optJSONArray("personen") ?: JSONArray()
    val kinder = (0 until personen.length()).mapNotNull { personen.optJSONObject(it) }
        .filter { it.optString("rolle") == "Kind" }
        .joinToString(", ") { p ->
            val vorname = p.optString("name").substringBefore(' ')
            p.optString("geboren").ifEmpty { null }?.let { "$vorname (${Period.between(LocalDate.parse(it), heute).years})" } ?: vorname
        }
    val termine = liste("termine").filter { it.optString("familie") == id }
    val naechster = termine.filter { !LocalDate.parse(it.optString("tag")).isBefore(heute) && it.optString("stand") == "geplant" }
        .minByOrNull { it.optString("tag") + it.optString("von") }
        ?.let { LocalDate.parse(it.optString("tag")).format(DateTimeFormatter.ofPattern("EE, dd.MM.", Locale.GERMANY)) + " " + it.optString("von") }
    val marken = JSONArray(f.optJSONArray("marken")?.toString() ?: "[]")
    if (termine.any { dokuFehlt(it) }) marken.put(JSONObject().put("text", "Dokumentation fehlt").put("ton", "grau"))
    val k = JSONObject().put("id", id).put("name", f.optString("name")).put("bereich", f.optString("bereich"))
        .put("bereich_kurz", f.optString("bereich_kurz")).put("kinder", kinder).put("termin", naechster)
        .put("marken", marken)
    if (mitFachkraft) k.put("fachkraft", fachkraft(f.optInt("fk"))?.optString("name"))
    f.optJSONObject("vertretung")?.let { v ->
        val bis = LocalDate.parse(v.optString("bis"))
        val stand = if (bis.isBefore(heute)) "beendet" else "laeuft"
        val wer = fachkraft(f.optInt("fk"))?.optString("name")
        k.put("vertretung", JSONObject().put("stand", stand)
            .put("text", "Vertretung für $wer bis ${bis.format(DateTimeFormatter.ofPattern("dd.MM."))}"))
    }
    return k
}
