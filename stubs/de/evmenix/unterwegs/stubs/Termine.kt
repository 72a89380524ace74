// Ersatzserver, Bereich Termine (J8–J11): der Tag (GET heute), eigener, einer Kollegin oder aller;
// die Fachkräfte für die Kalenderwahl; neue Termine (mit `nur_pruefen` nur geprüft: Überschneidungen
// kommen als Frage zurück), ihre Auswahl, Ändern und Löschen, „doch nicht" und das Nachtragen.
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
            .put("beschreibung", traeger.optBoolean("beschreibung"))
            .put("mehrfach", traeger.optBoolean("mehrfach"))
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

    // Wessen Kalender die Leitung sehen kann: die freigeschalteten Fachkräfte außer ihr selbst.
    weg("GET", "kalender/fachkraefte") { a ->
        val ich = ich(a)
        if (!ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
        val andere = liste("fachkraefte").filter { it.optInt("fk") != ich.optInt("fk") && it.optString("status") == "frei" }
        ok(JSONObject().put("fachkraefte", JSONArray(andere.map { JSONObject().put("fk", it.optInt("fk")).put("name", it.optString("name")) })))
    }

    // Neuer Termin (mit Familie oder `ohne_familie`, einzeln oder als Serie) oder ein Nachtrag.
    weg("POST", "termine") { a ->
        val ich = ich(a)
        val i = a.inhalt
        val fk = fuerWen(ich, i)
        val tag = tagLesen(i.getString("tag"))
        val von = i.getString("von")
        val bis = if (i.has("dauer_minuten")) plusMinuten(von, i.getInt("dauer_minuten")) else i.getString("bis")
        val f = if (i.optBoolean("ohne_familie")) null else familieVon(i.getString("familie"), fk)
        pruefen(fk, tag, von, bis)?.let { return@weg nein(it) }
        if (i.optBoolean("nur_pruefen")) return@weg ok(JSONObject().put("ok", true).put("meldung", ueberschneidung(fk, tag, von, bis, null).orEmpty()))
        val tage = if (i.optBoolean("mehrfach") && f != null) passend(f, fk).map { LocalDate.parse(it.optString("tag")) } else listOf(tag)
        tage.forEach { d ->
            val t = JSONObject().put("nr", neueNr()).put("fk", fk).put("tag", d.toString()).put("von", von).put("bis", bis)
                .put("art", if (f == null) "Dienst" else "Termin").put("stand", "geplant")
            t.put("id", t.getInt("nr").toString())
            if (f == null) t.put("bereich", "Dienst").put("typ", "dienst").put("titel", i.optString("beschreibung").ifBlank { "Eigener Termin" })
            else t.put("bereich", "Familienhilfe").put("typ", "termin").put("familie", f.optString("id"))
                .put("titel", i.optString("was").ifBlank { i.optString("beschreibung").ifBlank { "Termin " + f.optString("name") } })
            if (i.optBoolean("nachtragen")) t.put("stand", "stattgefunden").put("dokumentiert", true)
            i.optString("notiz").ifBlank { null }?.let { t.put("hinweis", it) }
            daten.getJSONArray("termine").put(t)
        }
        ok(JSONObject().put("ok", true).put("meldung", when {
            i.optBoolean("nachtragen") -> "Nachgetragen."
            tage.size > 1 -> "${tage.size} Termine eingetragen."
            else -> "Termin eingetragen."
        }))
    }

    // Was ein neuer Termin einer Familie sein kann: Arten, Orte, Vorgaben, passende Zeiten für eine Serie.
    weg("GET", "termine/auswahl/{familie}") { a ->
        val ich = ich(a)
        val f = familieVon(a.teil("familie"), if (ich.optBoolean("leitung")) null else ich.optInt("fk"))
        val auswahl = JSONObject(daten.getJSONObject("terminauswahl").toString())
        ok(auswahl.put("passend", JSONArray(passend(f, f.optInt("fk")))))
    }

    // Ändern (mit `nur_pruefen` nur geprüft) und, bei Diensten, mit `loeschen` Löschen.
    weg("POST", "termine/dienst/{nr}") { a -> aendern(a, dienst = true, loeschen = a.inhalt.optBoolean("loeschen")) }
    weg("POST", "termine/spf/{nr}") { a -> aendern(a, dienst = false, loeschen = false) }
    weg("POST", "termine/spf/{nr}/loeschen") { a -> aendern(a, dienst = false, loeschen = true) }

    // Nachtragen in die Akte einer Familie („F1" oder „fam-F1"): ein stattgefundener Termin, danach das Blatt.
    weg("POST", "nachtragen/{akte}") { a ->
        val ich = ich(a)
        val i = a.inhalt
        val fk = fuerWen(ich, i)
        val f = familieVon(a.teil("akte").removePrefix("fam-"), fk)
        val tag = tagLesen(i.getString("tag"))
        val von = i.getString("von")
        val bis = i.getString("bis")
        if (tag.isAfter(heute())) return@weg nein("Nachtragen geht nur für vergangene Tage.")
        pruefen(fk, tag, von, bis)?.let { return@weg nein(it) }
        val nr = neueNr()
        val t = JSONObject().put("id", nr.toString()).put("nr", nr).put("fk", fk).put("tag", tag.toString()).put("von", von)
            .put("bis", bis).put("titel", i.optString("was").ifBlank { "Nachtrag " + f.optString("name") }).put("art", "Nachtrag")
            .put("bereich", "Familienhilfe").put("stand", "stattgefunden").put("familie", f.optString("id")).put("typ", "termin")
            .put("dokumentiert", f.optString("bereich_kurz") != "spf")
        i.optString("notiz").ifBlank { null }?.let { t.put("hinweis", it) }
        daten.getJSONArray("termine").put(t)
        val blatt = f.optString("bereich_kurz") == "spf"
        ok(JSONObject().put("ok", true).put("meldung", "Nachgetragen.")
            .put("stand", JSONObject().put("blatt", blatt).put("termin", nr).put("bereich", f.optString("bereich_kurz"))))
    }
}

/** `{"ok": false, "meldung": …}`: der Server lehnt ab, die App zeigt die Meldung. */
private fun nein(meldung: String) = ok(JSONObject().put("ok", false).put("meldung", meldung))

internal fun Traegerserver.termin(nr: Int): JSONObject? = liste("termine").firstOrNull { it.optInt("nr") == nr }

private fun Traegerserver.neueNr(): Int = (liste("termine").maxOfOrNull { it.optInt("nr") } ?: 0) + 1

/** Für wen gebucht wird: `fk` im Leib (nur die Leitung für andere), sonst man selbst. */
private fun Traegerserver.fuerWen(ich: JSONObject, i: JSONObject): Int {
    val fk = i.optInt("fk").takeIf { it > 0 } ?: return ich.optInt("fk")
    if (fk != ich.optInt("fk") && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
    if (fachkraft(fk) == null) throw Abgelehnt(404, "nicht_da")
    return fk
}

/** Die Familie [id], die [fk] betreut oder vertritt (null: jede); sonst 404 oder 403. */
private fun Traegerserver.familieVon(id: String, fk: Int?): JSONObject {
    val f = familie(id) ?: throw Abgelehnt(404, "nicht_da")
    if (fk != null && f.optInt("fk") != fk && f.optJSONObject("vertretung")?.optInt("fk") != fk) throw Abgelehnt(403, "nicht_erlaubt")
    return f
}

/** Ein Tag als JJJJ-MM-TT, TT.MM.JJJJ oder TT.MM. (dieses Jahr). */
private fun Traegerserver.tagLesen(text: String): LocalDate {
    val t = text.trim()
    if (!t.contains('.')) return LocalDate.parse(t)
    val teile = t.split('.').filter { it.isNotEmpty() }.map { it.toInt() }
    return LocalDate.of(teile.getOrElse(2) { heute().year }, teile[1], teile[0])
}

private fun plusMinuten(hhmm: String, minuten: Int): String = java.time.LocalTime.parse(hhmm).plusMinutes(minuten.toLong()).toString()

/** Was einen Termin ausschließt: Ende nicht nach Beginn, oder [fk] ist an dem Tag abwesend. */
private fun Traegerserver.pruefen(fk: Int, tag: LocalDate, von: String, bis: String): String? = when {
    bis <= von -> "Das Ende muss nach dem Beginn liegen."
    abwesenheitAm(fk, tag) != null -> "An diesem Tag ist ${fachkraft(fk)?.optString("name")} abwesend."
    else -> null
}

/** Die Frage, wenn zur selben Zeit schon ein Termin von [fk] steht (außer [ohne]), sonst null. */
private fun Traegerserver.ueberschneidung(fk: Int, tag: LocalDate, von: String, bis: String, ohne: Int?): String? =
    termineVon(fk, tag).firstOrNull {
        it.optInt("nr") != ohne && it.optString("stand") != "ausgefallen" && it.optString("von") < bis && von < it.optString("bis")
    }?.let { "Zur selben Zeit steht schon „${it.optString("titel")}“ (${it.optString("von")}–${it.optString("bis")}). Trotzdem eintragen?" }

/** Für eine Serie: die Zeit des nächsten geplanten Termins der Familie, wöchentlich die vier Wochen danach, wo frei. */
private fun Traegerserver.passend(f: JSONObject, fk: Int): List<JSONObject> {
    val naechster = liste("termine").filter {
        it.optString("familie") == f.optString("id") && it.optString("stand") == "geplant" && !LocalDate.parse(it.optString("tag")).isBefore(heute())
    }.minByOrNull { it.optString("tag") + it.optString("von") } ?: return emptyList()
    val von = naechster.optString("von")
    val bis = naechster.optString("bis")
    return (1..4L).map { LocalDate.parse(naechster.optString("tag")).plusWeeks(it) }
        .filter { pruefen(fk, it, von, bis) == null && ueberschneidung(fk, it, von, bis, null) == null }
        .map { JSONObject().put("tag", it.toString()).put("von", von).put("bis", bis) }
}

/** Ändert den Termin `nr` (Tag, Zeit, Art, Ort, Notiz) oder löscht ihn; mit `nur_pruefen` nur die Prüfung. */
private fun Traegerserver.aendern(a: Anfrage, dienst: Boolean, loeschen: Boolean): Antwort {
    val ich = ich(a)
    val i = a.inhalt
    // Ein Dienst nur über termine/dienst/N, jeder andere Termin nur über termine/spf/N.
    val t = termin(a.teil("nr").toInt())?.takeIf { (it.optString("bereich") == "Dienst") == dienst }
        ?: throw Abgelehnt(404, "nicht_da")
    if (wahrnehmend(t) != ich.optInt("fk") && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
    if (loeschen) {
        val termine = daten.getJSONArray("termine")
        termine.remove((0 until termine.length()).first { termine.getJSONObject(it) === t })
        return ok(JSONObject().put("ok", true).put("meldung", "Termin gelöscht."))
    }
    if (t.optString("stand") != "geplant") return nein("Dieser Termin ist schon vorbei und lässt sich nicht mehr ändern.")
    val tag = i.optString("tag").ifBlank { null }?.let { tagLesen(it) } ?: LocalDate.parse(t.optString("tag"))
    val von = i.optString("von").ifBlank { t.optString("von") }
    val bis = i.optString("bis").ifBlank { t.optString("bis") }
    val fk = wahrnehmend(t)
    pruefen(fk, tag, von, bis)?.let { return nein(it) }
    if (i.optBoolean("nur_pruefen")) return ok(JSONObject().put("ok", true).put("meldung", ueberschneidung(fk, tag, von, bis, t.optInt("nr")).orEmpty()))
    t.put("tag", tag.toString()).put("von", von).put("bis", bis)
    listOf("typ", "ort").forEach { k -> i.optString(k).ifBlank { null }?.let { t.put(k, it) } }
    if (i.has("hinweis")) i.optString("hinweis").let { if (it.isBlank()) t.remove("hinweis") else t.put("hinweis", it) }
    if (i.has("info")) i.optString("info").let { if (it.isBlank()) t.remove("hinweis") else t.put("hinweis", it) }
    return ok(JSONObject().put("ok", true).put("meldung", "Termin geändert."))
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
        // Das Telefon der ersten erreichbaren Person der Familie.
        f.optJSONArray("personen")?.let { p -> (0 until p.length()).map { p.getJSONObject(it) }.firstOrNull { it.has("telefon") } }
            ?.let { e.put("telefon", it.optString("telefon")) }
        // Ein begleiteter Umgang kommt so, wie die App ihn liest: im Bereich der Familie, mit der Kennung umgang-<nr>.
        if (f.optString("bereich_kurz") == "umg") e.put("bereich", f.optString("bereich")).put("id", "umgang-${t.optInt("nr")}")
    }
    // Eine übernommene Vertretung lässt sich zurückgeben, solange der Termin geplant ist.
    e.put("doch_nicht", vertreter != null && meins && t.optString("stand") == "geplant")
    return e
}
