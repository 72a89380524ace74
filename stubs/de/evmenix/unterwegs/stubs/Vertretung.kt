// Ersatzserver, Bereich Vertretung (J17): Anfragen an die Fachkraft (zusagen, absagen), ihre Einsätze
// und die offenen Lücken (Termine abwesender Kolleginnen ohne Vertretung); eine Lücke übernehmen und
// doch nicht.
package de.evmenix.unterwegs.stubs

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val TAG_TEXT = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)

/** Weniger Minuten zwischen zwei Terminen sind knapp. */
private const val KNAPP = 30L

private fun angenommen(meldung: String, stand: JSONObject? = null) = ok(JSONObject().put("ok", true).put("meldung", meldung).put("stand", stand))
private fun abgelehnt(meldung: String) = ok(JSONObject().put("ok", false).put("meldung", meldung))

internal fun Traegerserver.vertretungWege() {
    weg("GET", "vertretung") { a -> ok(vertretungsLage(ich(a).optInt("fk"))) }

    // {"entscheidung": "zu"} übernimmt die Termine der Anfrage, "ab" sagt ab.
    weg("POST", "vertretung/{id}") { a ->
        val fk = ich(a).optInt("fk")
        val id = a.teil("id").toIntOrNull()
        val anfrage = liste("anfragen").firstOrNull { it.optInt("id") == id && it.optInt("an") == fk } ?: throw Abgelehnt(404, "nicht_da")
        if (anfrage.optString("stand") != "offen") return@weg abgelehnt("Diese Anfrage ist nicht mehr offen.")
        val termine = anfrageTermine(anfrage)
        val fuer = fachkraft(anfrage.optInt("fuer"))?.optString("name")
        when (a.inhalt.optString("entscheidung")) {
            "zu" -> {
                ueberschneidung(fk, termine)?.let { return@weg abgelehnt("Das überschneidet sich mit: $it") }
                termine.forEach { it.put("vertreten_von", fk) }
                anfrage.put("stand", "zugesagt")
                angenommen("Danke! Du vertrittst $fuer.", vertretungsLage(fk))
            }
            "ab" -> {
                anfrage.put("stand", "abgelehnt")
                angenommen("Abgesagt. ${fachkraft(anfrage.optInt("von"))?.optString("name")} erfährt es.", vertretungsLage(fk))
            }
            else -> throw Abgelehnt(400, "unbekannt")
        }
    }

    weg("GET", "vertretung/luecke/{bereich}/{termin}") { a ->
        val fk = ich(a).optInt("fk")
        ok(lueckeSeite(luecke(a, fk) ?: throw Abgelehnt(404, "nicht_da"), fk))
    }

    weg("POST", "vertretung/luecke/{bereich}/{termin}") { a ->
        val fk = ich(a).optInt("fk")
        val t = luecke(a, fk) ?: return@weg abgelehnt("Diese Lücke ist nicht mehr offen.")
        ueberschneidung(fk, listOf(t))?.let { return@weg abgelehnt("Das überschneidet sich mit: $it") }
        t.put("vertreten_von", fk)
        // Anfragen, deren Termine damit alle vertreten sind, haben sich erledigt.
        liste("anfragen").filter { it.optString("stand") == "offen" && anfrageTermine(it).none { x -> istLuecke(x) } }
            .forEach { it.put("stand", "erledigt") }
        angenommen("Eingetragen: Du vertrittst ${fachkraft(t.optInt("fk"))?.optString("name")} am ${tagText(t)}, ${zeit(t)}.")
    }

    weg("POST", "vertretung/doch-nicht/{bereich}/{termin}") { a ->
        val fk = ich(a).optInt("fk")
        val t = termin(a) ?: throw Abgelehnt(404, "nicht_da")
        if (t.optInt("vertreten_von") != fk) return@weg abgelehnt("Du vertrittst diesen Termin nicht.")
        t.remove("vertreten_von")
        angenommen("Zurückgegeben: Der Termin am ${tagText(t)} ist wieder offen.")
    }
}

private fun tagText(t: JSONObject): String = LocalDate.parse(t.optString("tag")).format(TAG_TEXT)

private fun zeit(t: JSONObject): String = "${t.optString("von")}–${t.optString("bis")}"

private fun Traegerserver.bereichKurz(t: JSONObject): String = familie(t.optString("familie"))?.optString("bereich_kurz") ?: ""

/** Der Termin zu `{bereich}/{termin}` (Bereich der Familie, Nummer des Termins). */
private fun Traegerserver.termin(a: Anfrage): JSONObject? {
    val nr = a.teil("termin").toIntOrNull()
    return liste("termine").firstOrNull { it.optInt("nr") == nr && bereichKurz(it) == a.teil("bereich") }
}

/** Der Termin der Anfrage, wenn er eine Lücke ist, die [fk] füllen könnte. */
private fun Traegerserver.luecke(a: Anfrage, fk: Int): JSONObject? =
    termin(a)?.takeIf { it.optInt("fk") != fk && istLuecke(it) }

private fun Traegerserver.anfrageTermine(anfrage: JSONObject): List<JSONObject> {
    val ids = anfrage.optJSONArray("termine")?.let { t -> (0 until t.length()).map { t.optString(it) } } ?: emptyList()
    return liste("termine").filter { it.optString("id") in ids }
}

/** Der eigene Termin von [fk], mit dem sich einer der [termine] überschneidet, als „Titel, Zeit"; sonst null. */
private fun Traegerserver.ueberschneidung(fk: Int, termine: List<JSONObject>): String? {
    for (t in termine) {
        val von = LocalTime.parse(t.optString("von"))
        val bis = LocalTime.parse(t.optString("bis"))
        termineVon(fk, LocalDate.parse(t.optString("tag"))).firstOrNull {
            it !== t && LocalTime.parse(it.optString("von")).isBefore(bis) && LocalTime.parse(it.optString("bis")).isAfter(von)
        }?.let { return "${it.optString("titel")}, ${zeit(it)}" }
    }
    return null
}

/** Was GET vertretung zeigt: offene Anfragen an [fk], ihre Einsätze ab heute und die Lücken anderer. */
internal fun Traegerserver.vertretungsLage(fk: Int): JSONObject {
    val heute = heute()
    val anfragen = liste("anfragen").filter { it.optInt("an") == fk && it.optString("stand") == "offen" }.map { anfrage ->
        val termine = anfrageTermine(anfrage).sortedWith(compareBy({ it.optString("tag") }, { it.optString("von") }))
        val ueber = ueberschneidung(fk, termine)
        JSONObject().put("id", anfrage.optInt("id")).put("wer", fachkraft(anfrage.optInt("fuer"))?.optString("name"))
            .put("klient", termine.firstOrNull()?.let { familie(it.optString("familie"))?.optString("name") } ?: "")
            .put("wann", termine.firstOrNull()?.let { "${tagText(it)}, ${zeit(it)}" } ?: "")
            .put("termine", termine.size).put("ueberschneidung", ueber ?: "").put("zusagen_moeglich", ueber == null)
    }
    val abHeute = liste("termine").filter { !LocalDate.parse(it.optString("tag")).isBefore(heute) }
        .sortedWith(compareBy({ it.optString("tag") }, { it.optString("von") }))
    val einsaetze = abHeute.filter { it.optInt("vertreten_von") == fk }.map {
        JSONObject().put("tag", "${tagText(it)}, ${zeit(it)}").put("klient", familie(it.optString("familie"))?.optString("name") ?: "")
            .put("fuer", fachkraft(it.optInt("fk"))?.optString("name")).put("bereich", familie(it.optString("familie"))?.optString("bereich") ?: "")
    }
    val luecken = abHeute.filter { it.optInt("fk") != fk && istLuecke(it) }.map {
        JSONObject().put("tag", tagText(it)).put("zeit", zeit(it)).put("fuer", fachkraft(it.optInt("fk"))?.optString("name"))
            .put("bereich", familie(it.optString("familie"))?.optString("bereich") ?: it.optString("bereich"))
            .put("termin_id", it.optInt("nr")).put("bereich_kurz", bereichKurz(it))
    }
    return JSONObject().put("anfragen", JSONArray(anfragen)).put("einsaetze", JSONArray(einsaetze)).put("luecken", JSONArray(luecken))
}

/** Die Seite einer Lücke aus der Sicht von [fk]: was, wo, wer, ob einspringen geht, und der eigene Tag drumherum. */
private fun Traegerserver.lueckeSeite(t: JSONObject, fk: Int): JSONObject {
    val f = familie(t.optString("familie"))
    val umgang = f?.optString("bereich_kurz") == "umg"
    val ueber = ueberschneidung(fk, listOf(t))
    val von = LocalTime.parse(t.optString("von"))
    val bis = LocalTime.parse(t.optString("bis"))
    val meine = termineVon(fk, LocalDate.parse(t.optString("tag"))).filter { it !== t }
    val davor = meine.filter { !LocalTime.parse(it.optString("bis")).isAfter(von) }.maxByOrNull { it.optString("bis") }
    val danach = meine.filter { !LocalTime.parse(it.optString("von")).isBefore(bis) }.minByOrNull { it.optString("von") }
    val personen = f?.optJSONArray("personen")?.let { p -> (0 until p.length()).mapNotNull { p.optJSONObject(it) } } ?: emptyList()
    val drumherum = JSONObject()
    davor?.let { drumherum.put("davor", nachbar(it, Duration.between(LocalTime.parse(it.optString("bis")), von).toMinutes())) }
    danach?.let { drumherum.put("danach", nachbar(it, Duration.between(bis, LocalTime.parse(it.optString("von"))).toMinutes())) }
    return JSONObject().put("termin_id", t.optInt("nr")).put("bereich_kurz", f?.optString("bereich_kurz") ?: "")
        .put("bereich", f?.optString("bereich") ?: t.optString("bereich")).put("tag", tagText(t)).put("zeit", zeit(t))
        .put("art", t.optString("art")).put("fuer", fachkraft(t.optInt("fk"))?.optString("name"))
        .put("kann", ueber == null).put("grund", ueber?.let { "Du hast zur selben Zeit: $it" } ?: "")
        .put("name", f?.optString("name") ?: "").put("ort", t.optString("ort")).put("hinweise", t.optString("hinweis"))
        .put("kinder", personen.filter { it.optString("rolle") == "Kind" }.joinToString(", ") { it.optString("name") })
        // Beim begleiteten Umgang bleiben Anschrift und Kontakte der Eltern beim Träger.
        .put("anschrift", if (umgang) null else f?.optString("anschrift"))
        .put("personen", JSONArray(if (umgang) emptyList() else personen.filter { it.optString("rolle") != "Kind" }))
        .put("tag_drumherum", drumherum)
}

private fun nachbar(t: JSONObject, dazwischen: Long): JSONObject =
    JSONObject().put("zeit", zeit(t)).put("titel", t.optString("titel"))
        .put("dazwischen", dazwischen).put("knapp", dazwischen < KNAPP)
