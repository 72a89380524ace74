// Ersatzserver, Bereich Handgeld (J21): die Übersicht (GET handgeld?zeit=), Kassenbons zu
// Kartenzahlungen, Barzahlungen aus einer Abhebung oder eigenem Geld, ihr Bon und ihr Zurücknehmen.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val TAG_KURZ = DateTimeFormatter.ofPattern("dd.MM.")

internal fun Traegerserver.handgeldWege() {
    // zeit: woche, monat (Standard), alle oder ein Monat JJJJ-MM.
    weg("GET", "handgeld") { a -> ok(handgeldStand(ich(a).optInt("fk"), a.fragen["zeit"] ?: "monat")) }
    // Bon zu einer Kartenzahlung, roh im Leib.
    weg("POST", "handgeld/bon") { a ->
        val fk = ich(a).optInt("fk")
        val z = liste("hg_buchungen").firstOrNull { it.optString("id") == a.fragen["zahlung"] && it.optString("art") == "karte" }
            ?.takeIf { familie(it.optString("familie"))?.optInt("fk") == fk } ?: throw Abgelehnt(404, "nicht_da")
        bonAblegen(fk, z, a)
    }
    weg("POST", "handgeld/bar") { a -> ok(barEintragen(ich(a).optInt("fk"), a.inhalt)) }
    weg("POST", "handgeld/bar/{id}/beleg") { a ->
        val fk = ich(a).optInt("fk")
        bonAblegen(fk, bar(fk, a.teil("id")), a)
    }
    weg("POST", "handgeld/bar/{id}/zurueck") { a ->
        val fk = ich(a).optInt("fk")
        val b = bar(fk, a.teil("id"))
        val grund = a.inhalt.optString("grund").trim()
        when {
            b.optBoolean("zurueck") -> ok(JSONObject().put("ok", false).put("meldung", "Diese Barzahlung ist schon zurückgenommen."))
            grund.isEmpty() -> ok(JSONObject().put("ok", false).put("meldung", "Warum nimmst du sie zurück?"))
            else -> {
                b.put("zurueck", true).put("grund", grund)
                ok(mitStand(fk, b, JSONObject().put("ok", true).put("meldung", "${komma(b.optDouble("betrag"))} € zurückgenommen.")))
            }
        }
    }
}

private fun Traegerserver.bar(fk: Int, id: String): JSONObject =
    liste("hg_bar").firstOrNull { it.optInt("id").toString() == id && it.optInt("fk") == fk } ?: throw Abgelehnt(404, "nicht_da")

/** Hängt den Bon an [z]; ein leerer Leib ist kein Bon. */
private fun Traegerserver.bonAblegen(fk: Int, z: JSONObject, a: Anfrage): Antwort {
    if (a.roh.isEmpty()) return ok(JSONObject().put("ok", false).put("meldung", "Der Bon ist leer."))
    z.put("bon", true).put("bon_name", a.fragen["name"]).put("bon_bytes", a.roh.size)
    val was = z.optString("was").ifEmpty { z.optString("zweck") }
    return ok(mitStand(fk, z, JSONObject().put("ok", true).put("meldung", "Bon zu „$was“ ist da.")))
}

/** Der neue Stand der Familien mit Karte, wenn [z] zu einer solchen gehört (sonst lädt die App neu). */
private fun Traegerserver.mitStand(fk: Int, z: JSONObject, antwort: JSONObject): JSONObject {
    if (familie(z.optString("familie"))?.optString("karte").isNullOrEmpty()) return antwort
    return antwort.put("stand", JSONObject().put("familien", handgeldStand(fk, "monat").getJSONArray("familien")))
}

/** Die Nummer, unter der die App eine Familie kennt: die Ziffern am Ende ihrer Kennung („F1", „fam-5", „case-6"). */
private fun nummer(familie: String) = familie.takeLastWhile { it.isDigit() }.toIntOrNull() ?: 0

/** Was noch aus einer Abhebung offen ist: ihr Betrag ohne die Barzahlungen daraus, die nicht zurückgenommen sind. */
private fun Traegerserver.offen(abhebung: JSONObject): Double = abhebung.optDouble("betrag") -
    liste("hg_bar").filter { it.optString("abhebung") == abhebung.optString("id") && !it.optBoolean("zurueck") }.sumOf { it.optDouble("betrag") }

/**
 * Die Übersicht für [fk]: je eigene Familie mit Karte ein Blatt mit Kartenstand, Abhebungen und
 * Zeilen des Zeitraums (ältere stehen als „früher“ dabei), die ohne Karte mit ihren Barzahlungen.
 */
internal fun Traegerserver.handgeldStand(fk: Int, zeit: String): JSONObject {
    val heute = heute()
    val monat = runCatching { YearMonth.parse(zeit) }.getOrNull()
    val ab = when {
        monat != null -> monat.atDay(1)
        zeit == "woche" -> heute.minusDays(6)
        zeit == "alle" -> LocalDate.MIN
        else -> heute.withDayOfMonth(1)
    }
    val bis = monat?.atEndOfMonth() ?: heute
    val karten = daten.getJSONObject("handgeld").getJSONArray("karten")
    val meine = liste("familien").filter { it.optInt("fk") == fk }
    var offen = 0
    fun zeilen(f: JSONObject): List<JSONObject> {
        val id = f.optString("id")
        val buchungen = liste("hg_buchungen").filter { it.optString("familie") == id }.map { z ->
            val r = JSONObject().put("art", z.optString("art")).put("id", z.optString("id")).put("was", z.optString("was"))
                .put("betrag", z.optDouble("betrag")).put("tag", z.optString("tag"))
            if (z.optString("art") == "abhebung") r.put("offen", offen(z)) else r.put("bon", z.optBoolean("bon"))
        }
        val bars = liste("hg_bar").filter { it.optString("familie") == id }.map { b ->
            JSONObject().put("art", "bar").put("id", b.optInt("id").toString()).put("was", b.optString("zweck"))
                .put("betrag", b.optDouble("betrag")).put("tag", b.optString("tag")).put("bon", b.optBoolean("bon"))
                .put("eigen", b.optBoolean("eigen")).put("zurueck", b.optBoolean("zurueck"))
                .put("zurueck_grund", b.optString("grund")).put("zuruecknehmen", !b.optBoolean("zurueck"))
                .put("marken", JSONArray(listOf(b.optString("nr"))))
        }
        return (buchungen + bars).filter { !LocalDate.parse(it.optString("tag")).isAfter(bis) }
            .sortedByDescending { it.optString("tag") }
            .onEach { z ->
                val tag = LocalDate.parse(z.remove("tag") as String)
                z.put("wann", tag.format(TAG_KURZ)).put("frueher", tag.isBefore(ab))
                if ((z.optBoolean("bon", true) == false && !z.optBoolean("zurueck")) || z.optDouble("offen", 0.0) > 0) offen++
            }
    }
    fun termine(f: JSONObject) = JSONArray(liste("termine").filter {
        it.optString("familie") == f.optString("id") && it.optString("stand") == "geplant" && !LocalDate.parse(it.optString("tag")).isBefore(heute)
    }.map { JSONObject().put("id", it.optInt("nr")).put("text", it.optString("titel")).put("tag", LocalDate.parse(it.optString("tag")).format(TAG_KURZ)) })
    val familien = meine.filter { it.optString("karte").isNotEmpty() }.map { f ->
        val karte = (0 until karten.length()).map { karten.getJSONObject(it) }.firstOrNull { it.optString("familie") == f.optString("id") }
        val z = zeilen(f)
        JSONObject().put("id", nummer(f.optString("id"))).put("familie", f.optString("name")).put("karte", f.optString("karte"))
            .put("stand", karte?.opt("stand") ?: JSONObject.NULL).put("stand_um", karte?.optString("stand_um"))
            .put("abhebungen", JSONArray(liste("hg_buchungen").filter { it.optString("familie") == f.optString("id") && it.optString("art") == "abhebung" && offen(it) > 0 }
                .map { JSONObject().put("id", it.optString("id")).put("tag", LocalDate.parse(it.optString("tag")).format(TAG_KURZ)).put("betrag", it.optDouble("betrag")).put("offen", offen(it)) }))
            .put("zeilen", JSONArray(z)).put("frueher", z.count { it.optBoolean("frueher") })
            .put("leer", if (z.isEmpty()) "Keine Buchungen in diesem Zeitraum." else JSONObject.NULL)
            .put("termine", termine(f))
    }
    val ohneKarte = meine.filter { it.optString("karte").isEmpty() }.map { f ->
        JSONObject().put("id", nummer(f.optString("id"))).put("familie", f.optString("name")).put("zeilen", JSONArray(zeilen(f)))
            .put("termine", termine(f))
    }
    val monate = (2 downTo 0).map { YearMonth.from(heute).minusMonths(it.toLong()) }
        .map { JSONObject().put("wert", it.toString()).put("name", it.format(DateTimeFormatter.ofPattern("LLLL", Locale.GERMANY))) }
    return JSONObject().put("da", traeger.optBoolean("handgeld")).put("gestoert", daten.getJSONObject("handgeld").optBoolean("gestoert"))
        .put("karten", JSONArray(familien.map {
            JSONObject().put("familie", it.optString("familie")).put("karte", it.optString("karte")).put("auf_der_karte", it.opt("stand"))
        }))
        .put("familien", JSONArray(familien)).put("ohne_karte", JSONArray(ohneKarte))
        .put("gruende", daten.getJSONObject("handgeld").getJSONArray("gruende"))
        .put("zeitraum", JSONObject().put("wahl", zeit).put("monate", JSONArray(monate)).put("offen", offen))
}

/** Trägt eine Barzahlung ein: aus einer Abhebung der Familie (höchstens, was davon offen ist) oder eigenes Geld. */
private fun Traegerserver.barEintragen(fk: Int, b: JSONObject): JSONObject {
    fun nein(satz: String) = JSONObject().put("ok", false).put("meldung", satz)
    val f = liste("familien").firstOrNull { nummer(it.optString("id")) == b.optInt("familie") }?.takeIf { it.optInt("fk") == fk } ?: return nein("Diese Familie betreust du nicht.")
    val tag = runCatching { LocalDate.parse(b.optString("tag")) }.getOrNull()?.takeIf { !it.isAfter(heute()) }
        ?: return nein("An welchem Tag?")
    val betrag = b.optString("betrag").toDoubleOrNull()?.takeIf { it > 0 } ?: return nein("Welcher Betrag?")
    val zweck = b.optString("zweck").trim().ifEmpty { return nein("Wofür war das Geld?") }
    val eigen = b.optBoolean("eigen")
    if (!eigen) {
        if (f.optString("karte").isEmpty()) return nein("Ohne Karte geht nur eigenes Geld.")
        val abhebung = liste("hg_buchungen").firstOrNull { it.optString("id") == b.optString("abhebung") && it.optString("familie") == f.optString("id") && it.optString("art") == "abhebung" }
            ?: return nein("Aus welcher Abhebung?")
        if (betrag > offen(abhebung) + 0.001) return nein("Aus dieser Abhebung sind nur noch ${komma(offen(abhebung))} € offen.")
    }
    val liste = daten.optJSONArray("hg_bar") ?: JSONArray().also { daten.put("hg_bar", it) }
    val id = (liste("hg_bar").maxOfOrNull { it.optInt("id") } ?: 0) + 1
    val nr = "B-%04d".format(id)
    val neu = JSONObject().put("id", id).put("nr", nr).put("fk", fk).put("familie", f.optString("id"))
        .put("abhebung", if (eigen) "" else b.optString("abhebung")).put("tag", tag.toString()).put("betrag", betrag)
        .put("zweck", zweck).put("eigen", eigen).put("termin", b.optInt("termin")).put("bon", false).put("zurueck", false)
    liste.put(neu)
    return mitStand(fk, neu, JSONObject().put("ok", true).put("id", id).put("nr", nr)
        .put("meldung", "${komma(betrag)} € für „$zweck“ eingetragen."))
}
