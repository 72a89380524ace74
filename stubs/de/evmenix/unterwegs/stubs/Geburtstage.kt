// Ersatzserver, Bereich Geburtstage (J25): Gruß, eigene Glückwünsche und die Geburtstage im Team;
// gratulieren, gesehen melden, danken.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** So viele Tage nach einem Geburtstag zeigt die App ihn noch (und man kann nachträglich gratulieren). */
private const val FRIST = 7L

private val TAG_TEXT = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)

/** Der letzte Geburtstag der Fachkraft bis heute, oder null ohne Geburtsdatum. */
internal fun Traegerserver.letzterGeburtstag(f: JSONObject): LocalDate? {
    val geboren = f.optString("geburtstag").ifEmpty { return null }.let { LocalDate.parse(it) }
    val heute = heute()
    val d = geboren.withYear(heute.year)
    return if (d.isAfter(heute)) geboren.withYear(heute.year - 1) else d
}

/** Die Glückwünsche an [f] zu ihrem letzten Geburtstag. */
internal fun Traegerserver.glueckwuenscheAn(f: JSONObject): List<JSONObject> {
    val seit = letzterGeburtstag(f) ?: return emptyList()
    return liste("glueckwuensche").filter { it.optInt("an") == f.optInt("fk") && !LocalDate.parse(it.optString("am")).isBefore(seit) }
}

internal fun Traegerserver.geburtstageWege() {
    // Mit ?alle=1 stehen unter „wuensche" alle Glückwünsche zum letzten Geburtstag, sonst die ungesehenen.
    weg("GET", "geburtstage") { a ->
        val ich = ich(a)
        val fk = ich.optInt("fk")
        val heute = heute()
        val antwort = JSONObject()
        val meine = glueckwuenscheAn(ich)
        val zeigen = if (a.fragen["alle"] == "1") meine else meine.filter { !it.optBoolean("gesehen") }
        val seit = letzterGeburtstag(ich)
        antwort.put("wuensche", JSONArray(zeigen.map { w ->
            val von = fachkraft(w.optInt("absender"))
            JSONObject().put("id", w.optInt("id")).put("name", von?.optString("name")).put("vorname", von?.optString("vorname"))
                .put("kuerzel", von?.optString("kuerzel")).put("motiv", w.optString("motiv")).put("text", w.optString("text"))
                .put("nachtraeglich", seit != null && LocalDate.parse(w.optString("am")).isAfter(seit))
                .put("gedankt", w.optBoolean("gedankt"))
        }))
        if (seit != null && !seit.isBefore(heute.minusDays(FRIST))) {
            // Der Gruß des Trägers am Geburtstag selbst, bis er gesehen ist.
            if (seit == heute && ich.optInt("gruss_gesehen") != heute.year) {
                antwort.put("gruss", JSONObject().put("datumText", heute.format(TAG_TEXT)).put("vorname", ich.optString("vorname"))
                    .put("wartend", meine.count { !it.optBoolean("gesehen") }))
            }
            antwort.put("meiner", JSONObject()
                .put("satz", if (seit == heute) "Du hast heute Geburtstag." else "Du hattest am ${seit.format(TAG_TEXT)} Geburtstag.")
                .put("von", meine.mapNotNull { fachkraft(it.optInt("absender"))?.optString("vorname") }.joinToString(", "))
                .put("anzahl", meine.size).put("kuerzel", ich.optString("kuerzel")))
        }
        val team = liste("fachkraefte").filter { it.optInt("fk") != fk && it.optString("status") == "frei" && !it.optBoolean("gesperrt") }
            .mapNotNull { f -> letzterGeburtstag(f)?.takeIf { !it.isBefore(heute.minusDays(FRIST)) }?.let { f to it } }
            .sortedByDescending { it.second }
            .map { (f, d) ->
                JSONObject().put("staff", f.optInt("fk")).put("name", f.optString("name")).put("vorname", f.optString("vorname"))
                    .put("kuerzel", f.optString("kuerzel")).put("heute", d == heute)
                    .put("satz", if (d == heute) "hat heute Geburtstag" else "hatte am ${d.format(TAG_TEXT)} Geburtstag")
                    .put("gratuliert", glueckwuenscheAn(f).any { it.optInt("absender") == fk })
            }
        ok(antwort.put("team", JSONArray(team)))
    }
    // Ein Glückwunsch an eine Kollegin, solange ihr Geburtstag höchstens FRIST Tage her ist.
    weg("POST", "geburtstage/gratulieren") { a ->
        val ich = ich(a)
        val an = fachkraft(a.inhalt.optInt("an"))?.takeIf { it !== ich && it.optString("status") == "frei" }
        val tag = an?.let { letzterGeburtstag(it) }
        if (an == null || tag == null || tag.isBefore(heute().minusDays(FRIST))) throw Abgelehnt(404, "nicht_da")
        val alle = daten.optJSONArray("glueckwuensche") ?: JSONArray().also { daten.put("glueckwuensche", it) }
        alle.put(JSONObject().put("id", (liste("glueckwuensche").maxOfOrNull { it.optInt("id") } ?: 0) + 1)
            .put("absender", ich.optInt("fk")).put("an", an.optInt("fk")).put("am", heute().toString())
            .put("motiv", a.inhalt.optString("motiv")).put("text", a.inhalt.optString("text")).put("gesehen", false).put("gedankt", false))
        ok(JSONObject().put("ok", true).put("meldung", "Dein Glückwunsch ist bei ${an.optString("vorname")} angekommen."))
    }
    // Der Gruß ist gelesen (für dieses Jahr) und die Glückwünsche unter „ids" gesehen.
    weg("POST", "geburtstage/gesehen") { a ->
        val ich = ich(a)
        if (a.inhalt.optBoolean("gruss")) ich.put("gruss_gesehen", heute().year)
        val ids = a.inhalt.optJSONArray("ids") ?: JSONArray()
        val gesehen = (0 until ids.length()).map { ids.optInt(it) }.toSet()
        glueckwuenscheAn(ich).filter { it.optInt("id") in gesehen }.forEach { it.put("gesehen", true) }
        ok()
    }
    weg("POST", "geburtstage/danken/{id}") { a ->
        val w = glueckwuenscheAn(ich(a)).firstOrNull { it.optInt("id").toString() == a.teil("id") } ?: throw Abgelehnt(404, "nicht_da")
        w.put("gedankt", true)
        ok()
    }
}
