// Ersatzserver, Bereich Fahrtkosten (J20): die Seite eines Monats (GET fahrtkosten), die Entfernung
// zwischen zwei bekannten Anschriften, eingereichte Fahrten samt Parken und ihre Quittungen.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private val MONAT_NAME = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.GERMANY)
private val TAG_KURZ = DateTimeFormatter.ofPattern("dd.MM.")

/** 12.5 → "12,5", 3.0 → "3". */
internal fun komma(zahl: Double): String =
    java.math.BigDecimal.valueOf(zahl).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

private fun gerundet(zahl: Double, stellen: Int): Double = 10.0.pow(stellen).let { (zahl * it).roundToLong() / it }

internal fun Traegerserver.fahrtkostenWege() {
    // ?monat=JJJJ-MM, sonst der laufende Monat.
    weg("GET", "fahrtkosten") { a ->
        val fk = ich(a).optInt("fk")
        val monat = a.fragen["monat"]?.takeIf { it.isNotEmpty() }?.let { YearMonth.parse(it) } ?: YearMonth.from(heute())
        val fahrten = liste("fahrten").filter { it.optInt("fk") == fk && it.optString("monat") == monat.toString() }
            .sortedBy { it.optString("tag") }
        val offen = liste("termine").filter { fahrtOffen(it, fk) }.sortedBy { it.optString("tag") }.map { t ->
            JSONObject().put("termin", t.optInt("nr")).put("tag", t.optString("tag")).put("titel", t.optString("titel"))
                .put("anschrift", familie(t.optString("familie"))?.optString("anschrift"))
        }
        val monate = listOf(YearMonth.from(heute()).minusMonths(1), YearMonth.from(heute()))
            .map { JSONObject().put("wert", it.toString()).put("name", it.format(MONAT_NAME)) }
        ok(
            JSONObject().put("monat", monat.toString()).put("monat_name", monat.format(MONAT_NAME))
                .put("monate", JSONArray(monate))
                .put("von", dienststelle().optString("anschrift"))
                .put("offen", JSONArray(offen))
                .put("fahrten", JSONArray(fahrten.map { fahrtKarte(it) }))
                .put("summe", gerundet(fahrten.sumOf { it.optDouble("betrag") }, 2)),
        )
    }
    // Kennt der Ersatz beide Anschriften, die Luftlinie mal 1,25, sonst hin und zurück.
    weg("POST", "fahrtkosten/entfernung") { a ->
        ich(a)
        val von = ort(a.inhalt.optString("von"))
        val nach = ort(a.inhalt.optString("nach"))
        val unbekannt = listOf(a.inhalt.optString("von") to von, a.inhalt.optString("nach") to nach).firstOrNull { it.second == null }
        if (unbekannt != null) {
            return@weg ok(JSONObject().put("ok", false).put("km", JSONObject.NULL)
                .put("meldung", "„${unbekannt.first.trim()}“ kenne ich nicht – trag die Kilometer selbst ein."))
        }
        val einfach = gerundet(luftlinie(von!!, nach!!) * 1.25, 1)
        val km = if (a.inhalt.optBoolean("einfach")) einfach else gerundet(einfach * 2, 1)
        ok(JSONObject().put("ok", true).put("km", km)
            .put("meldung", "${strasse(von)} – ${strasse(nach)}: ${komma(einfach)} km einfach, gerechnet ${komma(km)} km."))
    }
    weg("POST", "fahrtkosten/fahrt") { a -> ok(fahrtEinreichen(ich(a).optInt("fk"), a.inhalt)) }
    // Roh hochgeladene Quittung; derselbe Vorgang zählt nur einmal.
    weg("POST", "fahrtkosten/fahrt/{id}/quittung") { a ->
        val fk = ich(a).optInt("fk")
        val f = liste("fahrten").firstOrNull { it.optInt("id").toString() == a.teil("id") && it.optInt("fk") == fk }
            ?: throw Abgelehnt(404, "nicht_da")
        if (a.roh.isEmpty()) return@weg ok(JSONObject().put("ok", false).put("meldung", "Die Quittung ist leer."))
        val quittungen = f.optJSONArray("quittungen") ?: JSONArray().also { f.put("quittungen", it) }
        val vorgang = a.fragen["vorgang"].orEmpty()
        if ((0 until quittungen.length()).none { quittungen.getJSONObject(it).optString("vorgang") == vorgang }) {
            quittungen.put(JSONObject().put("vorgang", vorgang).put("name", a.fragen["name"]).put("bytes", a.roh.size))
        }
        ok(JSONObject().put("ok", true).put("meldung", "Quittung zu „${f.optString("titel")}“ ist da."))
    }
}

/** Ein vergangener eigener Termin mit Weg (kein Dienst, nicht ausgefallen), zu dem noch keine Fahrt eingereicht ist – wie die Kacheln zählen. */
private fun Traegerserver.fahrtOffen(t: JSONObject, fk: Int): Boolean =
    wahrnehmend(t) == fk && LocalDate.parse(t.optString("tag")).isBefore(heute()) &&
        t.optString("bereich") != "Dienst" && t.optString("stand") != "ausgefallen" && !t.optBoolean("fahrt")

private fun Traegerserver.dienststelle(): JSONObject = liste("orte").first { it.optBoolean("dienststelle") }

private fun strasse(o: JSONObject) = o.optString("anschrift").substringBefore(',')

/** Ein bekannter Ort: gleiche Straße samt Hausnummer (vor dem ersten Komma), Groß-/Kleinschreibung egal. */
private fun Traegerserver.ort(anschrift: String): JSONObject? {
    val gesucht = anschrift.substringBefore(',').trim().lowercase()
    return liste("orte").firstOrNull { gesucht.isNotEmpty() && strasse(it).lowercase() == gesucht }
}

private fun luftlinie(a: JSONObject, b: JSONObject): Double {
    val r = Math::toRadians
    val dLat = r(b.optDouble("lat") - a.optDouble("lat"))
    val dLon = r(b.optDouble("lon") - a.optDouble("lon"))
    val h = sin(dLat / 2).pow(2) + cos(r(a.optDouble("lat"))) * cos(r(b.optDouble("lat"))) * sin(dLon / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

private fun Traegerserver.fahrtKarte(f: JSONObject): JSONObject {
    val quittungen = f.optJSONArray("quittungen")?.length() ?: 0
    return JSONObject().put("id", f.optInt("id")).put("tag", f.optString("tag")).put("titel", f.optString("titel"))
        .put("art", f.optString("art")).put("km", f.opt("km") ?: JSONObject.NULL).put("betrag", f.optDouble("betrag"))
        .put("quittungen", quittungen).put("quittung_fehlt", f.optString("art") != "wagen" && quittungen == 0)
}

/**
 * Reicht eine Fahrt ein: mit dem Auto Kilometer mal Satz, mit Ticket der Preis; Parken wird ein
 * eigener Posten. Derselbe Vorgang (die Fahrtpost schickt nach) ergibt dieselben Ids.
 */
private fun Traegerserver.fahrtEinreichen(fk: Int, b: JSONObject): JSONObject {
    val vorgang = b.optString("vorgang")
    liste("fahrten").firstOrNull { vorgang.isNotEmpty() && it.optString("vorgang") == vorgang && it.optInt("fk") == fk }?.let { f ->
        return JSONObject().put("ok", true).put("meldung", "Die Fahrt war schon da.").put("id", f.optInt("id"))
            .put("parken_id", liste("fahrten").firstOrNull { it.optInt("zu") == f.optInt("id") }?.optInt("id") ?: JSONObject.NULL)
    }
    fun nein(satz: String) = JSONObject().put("ok", false).put("meldung", satz)
    val tag = runCatching { LocalDate.parse(b.optString("tag")) }.getOrNull() ?: return nein("Welcher Tag war die Fahrt?")
    if (tag.isAfter(heute())) return nein("Fahrten in der Zukunft gehen noch nicht.")
    val art = b.optString("art")
    val zweck = b.optString("zweck").trim()
    if (zweck.isEmpty()) return nein("Wozu war die Fahrt?")
    val satz = daten.getJSONObject("fahrtkosten").optDouble("km_satz")
    val betrag = when (art) {
        "wagen" -> b.optDouble("km").takeIf { it > 0 }?.let { gerundet(it * satz, 2) } ?: return nein("Wie viele Kilometer?")
        "ticket" -> b.optDouble("preis").takeIf { it > 0 } ?: return nein("Was hat das Ticket gekostet?")
        else -> return nein("Wie warst du unterwegs?")
    }
    val termin = b.optInt("termin").takeIf { it > 0 }?.let { nr ->
        liste("termine").firstOrNull { it.optInt("nr") == nr && wahrnehmend(it) == fk } ?: return nein("Diesen Termin gibt es nicht.")
    }
    if (termin != null && termin.optBoolean("fahrt")) return nein("Zu diesem Termin ist schon eine Fahrt eingereicht.")
    val fahrten = daten.optJSONArray("fahrten") ?: JSONArray().also { daten.put("fahrten", it) }
    val id = (liste("fahrten").maxOfOrNull { it.optInt("id") } ?: 0) + 1
    fahrten.put(
        JSONObject().put("id", id).put("fk", fk).put("vorgang", vorgang).put("tag", tag.toString())
            .put("monat", YearMonth.from(tag).toString()).put("art", art).put("titel", zweck)
            .put("von", b.optString("von")).put("nach", b.optString("nach"))
            .put("km", if (art == "wagen") b.optDouble("km") else JSONObject.NULL).put("betrag", betrag)
            .put("termin", termin?.optInt("nr") ?: 0).put("quittungen", JSONArray()),
    )
    val parken = b.optDouble("parken").takeIf { art == "wagen" && it > 0 }
    if (parken != null) {
        fahrten.put(
            JSONObject().put("id", id + 1).put("fk", fk).put("zu", id).put("tag", tag.toString())
                .put("monat", YearMonth.from(tag).toString()).put("art", "parken").put("titel", "Parken: $zweck")
                .put("betrag", parken).put("quittungen", JSONArray()),
        )
    }
    termin?.put("fahrt", true)
    return JSONObject().put("ok", true).put("id", id).put("parken_id", if (parken != null) id + 1 else JSONObject.NULL)
        .put("meldung", "Fahrt am ${tag.format(TAG_KURZ)} eingereicht: ${komma(betrag + (parken ?: 0.0))} €.")
}
