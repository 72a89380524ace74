// Ersatzserver, Bereich Wo ist wer (J22): wer seinen Standort teilt, die eigene Wahl, die Einstellungen
// des Trägers und wer nachgesehen hat. Die Saat liegt unter „standort“ (wahl und orte je fk).
package de.evmenix.unterwegs.stubs

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private val UHR = DateTimeFormatter.ofPattern("HH:mm")

private val Traegerserver.standort: JSONObject get() = daten.getJSONObject("standort")

/** Die Wahl von [fk]; wer nie gewählt hat, teilt nicht. */
private fun Traegerserver.wahlVon(fk: Int): JSONObject =
    standort.getJSONObject("wahl").optJSONObject("$fk") ?: JSONObject().put("teilen", false).put("naehe", false)

internal fun Traegerserver.standortWege() {
    // Die Saat nennt das Alter eines Standorts in Minuten; gemerkt wird der Zeitpunkt.
    standort.getJSONObject("orte").let { orte ->
        orte.keys().forEach { k -> orte.getJSONObject(k).let { it.put("um", System.currentTimeMillis() - it.optLong("minuten") * 60_000) } }
    }
    // Ohne nur_einstellungen sieht man die Karte an: das merkt sich jede, die darauf zu sehen ist.
    weg("GET", "standort") { a ->
        val f = ich(a)
        val lage = standortLage(f)
        if (a.fragen["nur_einstellungen"] != "1") {
            val blick = JSONObject().put("name", f.optString("name")).put("uhr", LocalTime.now().format(UHR))
            objekteVon(lage.getJSONArray("personen")).filter { !it.optBoolean("ich") }.forEach { p ->
                val fk = p.getInt("fk")
                val alt = objekteVon(standort.getJSONObject("angesehen").optJSONArray("$fk")).filter { it.optString("name") != f.optString("name") }
                standort.getJSONObject("angesehen").put("$fk", JSONArray(alt + blick))
            }
        }
        ok(lage)
    }
    // Die Wahl (teilen, naehe), für die Leitung die des Trägers (traeger: karte, naehe_an, naehe);
    // mit lat/lng meldet eine, die teilt, ihren Standort.
    weg("POST", "standort/wahl") { a ->
        val f = ich(a)
        val fk = f.optInt("fk")
        val w = a.inhalt
        val meine = wahlVon(fk).also { standort.getJSONObject("wahl").put("$fk", it) }
        val orte = standort.getJSONObject("orte")
        if (w.has("teilen")) {
            meine.put("teilen", w.getBoolean("teilen"))
            if (!meine.getBoolean("teilen")) orte.remove("$fk")
        }
        if (w.has("naehe")) meine.put("naehe", w.getBoolean("naehe"))
        w.optJSONObject("traeger")?.let { t ->
            if (!f.optBoolean("leitung")) throw Abgelehnt(403, "keine_leitung")
            listOf("karte", "naehe_an", "naehe").filter { t.has(it) }.forEach { standort.getJSONObject("traeger").put(it, t.get(it)) }
        }
        if (w.has("lat") && meine.getBoolean("teilen") && !kartenAus()) {
            orte.put("$fk", JSONObject().put("lat", w.getDouble("lat")).put("lng", w.getDouble("lng")).put("um", System.currentTimeMillis()))
        }
        ok(standortLage(f))
    }
}

private fun objekteVon(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

private fun Traegerserver.kartenAus(): Boolean =
    standort.getJSONObject("traeger").let { !it.optBoolean("karte", true) || it.optBoolean("betriebsrat_aus") }

/** Die Lage für [f]: wer teilt (mit Alter in Minuten), die eigene Wahl, der Träger, wer nachgesehen hat, wer in der Nähe ist. */
private fun Traegerserver.standortLage(f: JSONObject): JSONObject {
    val fk = f.optInt("fk")
    val traeger = standort.getJSONObject("traeger")
    val meine = wahlVon(fk)
    val orte = standort.getJSONObject("orte")
    val personen = if (kartenAus()) emptyList() else orte.keys().asSequence().toList()
        .filter { wahlVon(it.toInt()).optBoolean("teilen") }
        .mapNotNull { k ->
            val p = fachkraft(k.toInt()) ?: return@mapNotNull null
            val o = orte.getJSONObject(k)
            JSONObject().put("fk", k.toInt()).put("name", p.optString("name")).put("kuerzel", p.optString("kuerzel"))
                .put("ich", k.toInt() == fk).put("lat", o.getDouble("lat")).put("lng", o.getDouble("lng"))
                .put("minuten", (System.currentTimeMillis() - o.getLong("um")) / 60_000)
        }
    val ich = personen.firstOrNull { it.getBoolean("ich") }
    val mitteilen = if (ich == null || !meine.optBoolean("naehe") || !traeger.optBoolean("naehe_an", true)) emptyList() else
        personen.filter { it !== ich }.mapNotNull { p ->
            val m = meter(ich, p)
            if (m <= traeger.optInt("naehe", 1000)) "${p.getString("name")} ist in deiner Nähe (${m} m)." else null
        }
    return JSONObject()
        .put("grund", if (kartenAus()) "aus" else "")
        .put("stand", LocalTime.now().format(UHR))
        .put("personen", JSONArray(personen))
        .put("wahl", JSONObject().put("teilen", meine.optBoolean("teilen")).put("naehe", meine.optBoolean("naehe")))
        .put("leitung", f.optBoolean("leitung"))
        .put("angesehen_von", if (meine.optBoolean("teilen")) standort.getJSONObject("angesehen").optJSONArray("$fk") ?: JSONArray() else JSONArray())
        .put("traeger", traeger)
        .put("mitteilen", JSONArray(mitteilen))
}

/** Abstand zweier Personen auf der Erdkugel in Metern (Haversine). */
private fun meter(a: JSONObject, b: JSONObject): Int {
    val r = Math::toRadians
    val h = sin(r(b.getDouble("lat") - a.getDouble("lat")) / 2).pow(2) +
        cos(r(a.getDouble("lat"))) * cos(r(b.getDouble("lat"))) * sin(r(b.getDouble("lng") - a.getDouble("lng")) / 2).pow(2)
    return (2 * 6_371_000 * asin(sqrt(h))).toInt()
}
