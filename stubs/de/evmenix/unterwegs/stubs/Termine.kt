// Ersatzserver, Bereich Termine (J8): der Tag (GET heute), eigener, einer Kollegin oder aller.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.termineWege() {
    // ?tag=JJJJ-MM-TT (sonst heute), ?fk=N für eine Kollegin, ?fk=alle für alle (nur Leitung).
    weg("GET", "heute") { a ->
        val ich = ich(a)
        val tag = a.fragen["tag"]?.let { LocalDate.parse(it) } ?: heute()
        val antwort = JSONObject()
            .put("datum", tag.toString())
            .put("stand", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("traeger", traeger.optString("name"))
            .put("leitung", ich.optBoolean("leitung"))
        val fk = a.fragen["fk"]
        if (fk == "alle") {
            if (!ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
            // Mehr als die Grenze des Trägers wird abgeschnitten und als „voll" gemeldet.
            val grenze = traeger.optInt("alle_grenze", 50)
            val alle = liste("termine").filter { it.optString("tag") == tag.toString() }.sortedBy { it.optString("von") }
            antwort.put("eintraege", JSONArray(alle.take(grenze).map { eintrag(it, ich) }))
                .put("alle", JSONObject().put("voll", alle.size > grenze).put("grenze", grenze))
        } else {
            val fuer = if (fk == null) ich else fk.toIntOrNull()?.let { fachkraft(it) } ?: throw Abgelehnt(404, "nicht_da")
            val n = fuer.optInt("fk")
            if (fk != null) antwort.put("fuer", JSONObject().put("fk", n).put("name", fuer.optString("name")))
            antwort.put("eintraege", JSONArray(termineVon(n, tag).map { eintrag(it, ich) }))
            abwesenheitAm(n, tag)?.let { antwort.put("abwesend", grundWort(it.optString("grund"))) }
            abgerechnetBis(n)?.let { antwort.put("abgerechnet_bis", JSONObject().put("familienhilfe", it).put("umgang", it)) }
        }
        ok(antwort)
    }
}

/** Die Termine, die [fk] am Tag [d] hat: eigene und übernommene, nach Beginn. */
internal fun Traegerserver.termineVon(fk: Int, d: LocalDate): List<JSONObject> =
    liste("termine").filter { it.optString("tag") == d.toString() && (it.optInt("fk") == fk || it.optInt("vertreten_von") == fk) }
        .sortedBy { it.optString("von") }

/** Wer den Termin wahrnimmt: wer ihn vertritt, sonst wem er gehört. */
internal fun Traegerserver.wahrnehmend(t: JSONObject): Int = t.optInt("vertreten_von").takeIf { it > 0 } ?: t.optInt("fk")

/** Eine Lücke: ein geplanter Termin (kein Dienst) ab heute, dessen Fachkraft an dem Tag fehlt und den niemand vertritt. */
internal fun Traegerserver.istLuecke(t: JSONObject): Boolean {
    val d = LocalDate.parse(t.optString("tag"))
    return t.optString("bereich") != "Dienst" && t.optString("stand") == "geplant" && t.optInt("vertreten_von") == 0 &&
        !d.isBefore(heute()) && abwesenheitAm(t.optInt("fk"), d) != null
}

/** Ein vergangener Termin (kein Dienst, nicht ausgefallen) ohne Dokumentation. */
internal fun Traegerserver.dokuFehlt(t: JSONObject): Boolean =
    t.optString("bereich") != "Dienst" && t.optString("stand") != "ausgefallen" && !t.optBoolean("dokumentiert") &&
        LocalDate.parse(t.optString("tag")).isBefore(heute())

/** Bis wann [fk] abgerechnet ist: das Ende des letzten abgerechneten Monats, oder null. */
internal fun Traegerserver.abgerechnetBis(fk: Int): String? =
    liste("monatsabrechnungen").filter { it.optInt("fk") == fk && it.optString("stand") == "abgerechnet" }
        .maxOfOrNull { it.optString("monat") }?.let { java.time.YearMonth.parse(it).atEndOfMonth().toString() }

/** Ein Termin, wie ihn die App liest, aus der Sicht von [ich]. */
internal fun Traegerserver.eintrag(t: JSONObject, ich: JSONObject): JSONObject {
    val e = JSONObject(t.toString())
    listOf("fk", "tag", "vertreten_von", "dokumentiert", "fahrt").forEach { e.remove(it) }
    val besitzer = fachkraft(t.optInt("fk"))
    val vertreter = t.optInt("vertreten_von").takeIf { it > 0 }?.let { fachkraft(it) }
    val wer = vertreter ?: besitzer
    val meins = wahrnehmend(t) == ich.optInt("fk")
    e.put("fachkraft", wer?.optString("name")).put("fachkraft_kurz", wer?.optString("kuerzel"))
        .put("fachkraft_fk", wer?.optInt("fk") ?: 0)
        .put("fremd", !meins)
        .put("vertretung", vertreter != null)
        .put("ohne_vertretung", istLuecke(t))
        .put("dokumentation_fehlt", dokuFehlt(t))
        .put("aendern", meins && t.optString("stand") == "geplant")
    if (vertreter != null) e.put("vertretung_fuer", besitzer?.optString("name"))
    familie(t.optString("familie"))?.let { f ->
        if (!e.has("anschrift")) e.put("anschrift", f.optString("anschrift"))
        e.put("kurz_wer", f.optString("kurz"))
    }
    return e
}
