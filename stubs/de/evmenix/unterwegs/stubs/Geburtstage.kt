// Ersatzserver, Bereich Geburtstage (J25): Gruß, eigene Glückwünsche und die Geburtstage im Team.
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
}
