// Ersatzserver, Bereich Klientenchat (J13): die Liste (GET klientenchat: Gespräche je Person, Familien
// mit Elternpaar und Elternweg, Familiengeräte), das Gespräch einer Person (GET klientenchat/P/F, mit
// neu=1 gelesen; POST schreiben, P/F/vermerk erledigt oder an die Leitung, nachricht/ID/zurueckziehen,
// rueckmeldung/ID), das der Familie (GET/POST klientenchat/familie/F, …/freigabe/ID, …/weg) und das eines
// Familiengeräts (GET/POST klientenchat/me/Z). Fall F ist die Nummer der Familie („F2" → 2), P die der
// Person. Saat: „klienten", „klientenchat" (Einträge, Person 0: an die Familie), „elternwege",
// „familiengeraete".
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.klientenchatWege() {
    weg("GET", "klientenchat") { a -> ok(klientenliste(ich(a))) }
    weg("GET", "klientenchat/{person}/{fall}") { a ->
        val p = klient(ich(a), a.teil("person"), a.teil("fall"))
        if (a.fragen["neu"] == "1") eintraegeVon(p).forEach { it.put("neu", false) }
        ok(klientFaden(ich(a), p))
    }
    weg("POST", "klientenchat/{person}/{fall}") { a ->
        val ich = ich(a)
        val p = klient(ich, a.teil("person"), a.teil("fall"))
        val text = a.inhalt.optString("text").trim()
        if (text.isEmpty()) throw Abgelehnt(400, "leer")
        neuerEintrag(p.optString("familie"), p.optInt("person"), "nachricht").put("ich", true).put("text", text)
            .put("mail", a.inhalt.optBoolean("mail"))
        p.put("erledigt", false)
        stand(klientFaden(ich, p))
    }
    weg("POST", "klientenchat/{person}/{fall}/vermerk") { a ->
        val ich = ich(a)
        val p = klient(ich, a.teil("person"), a.teil("fall"))
        val art = a.inhalt.optString("art")
        val kommentar = a.inhalt.optString("kommentar").trim()
        when {
            art == "erledigt" && p.optBoolean("kommentar_pflicht") && kommentar.isEmpty() ->
                return@weg ok(JSONObject().put("ok", false).put("meldung", "Für ${p.optString("name")} ist ein Kommentar Pflicht."))
            art == "erledigt" -> p.put("erledigt", true)
            art == "leitung" -> p.put("bei_leitung", true)
            else -> throw Abgelehnt(400, "unbekannt")
        }
        neuerEintrag(p.optString("familie"), p.optInt("person"), "vermerk").put("art", art).put("kommentar", kommentar)
            .put("wer", ich.optString("name"))
        stand(klientFaden(ich, p))
    }
    // Nur eigene Nachrichten, einmal; der Text verschwindet, Zeit, Grund und ob sie gelesen war bleiben.
    weg("POST", "klientenchat/nachricht/{id}/zurueckziehen") { a ->
        val ich = ich(a)
        val n = chatEintrag(ich, a.teil("id"))
        if (n.optString("sorte") != "nachricht" || !n.optBoolean("ich") || n.has("weg")) throw Abgelehnt(403, "nicht_erlaubt")
        val p = klientZu(n)
        n.put("weg", JSONObject().put("von", ich.optString("name")).put("am", jetzt()).put("grund", a.inhalt.optString("grund").trim())
            .put("war_gelesen", n.has("gelesen_am")))
        n.put("text", "")
        stand(p?.let { klientFaden(ich, it) })
    }
    weg("POST", "klientenchat/rueckmeldung/{id}") { a ->
        val ich = ich(a)
        val r = chatEintrag(ich, a.teil("id"))
        val status = mapOf("zustimmen" to "erledigt", "ablehnen" to "abgelehnt", "absagen" to "abgesagt", "kenntnis" to "erledigt")
        val neu = status[a.inhalt.optString("aktion")]
        if (r.optString("sorte") != "rueckmeldung" || !r.optBoolean("offen") || neu == null) throw Abgelehnt(409, "nicht_offen")
        r.put("offen", false).put("status", neu)
        if (neu == "abgesagt") liste("termine").firstOrNull { it.optInt("nr") == r.optInt("termin_nr") }?.put("stand", "ausgefallen")
        stand(klientZu(r)?.let { klientFaden(ich, it) })
    }
    weg("GET", "klientenchat/familie/{fall}") { a ->
        val ich = ich(a)
        val w = elternweg(ich, a.teil("fall"))
        if (a.fragen["neu"] == "1") familienEintraege(w).forEach { it.put("neu", false) }
        ok(familienFaden(ich, w))
    }
    // an: „pN" eine Person, „einzeln" jede für sich, „zusammen" beide im Gespräch der Eltern.
    weg("POST", "klientenchat/familie/{fall}") { a ->
        val ich = ich(a)
        val w = elternweg(ich, a.teil("fall"))
        val familie = w.optString("familie")
        val an = a.inhalt.optString("an")
        val text = a.inhalt.optString("text").trim()
        if (text.isEmpty()) throw Abgelehnt(400, "leer")
        if (!w.optBoolean("kernzeit", true) && a.inhalt.optString("grund").isBlank()) {
            return@weg ok(JSONObject().put("ok", false).put("meldung", "Außerhalb der Kernzeit braucht es einen Grund."))
        }
        val paar = zahlen(w.getJSONArray("paar"))
        val e = when {
            an == "zusammen" && w.optString("zustand") == "aus" ->
                return@weg ok(JSONObject().put("ok", false).put("meldung", zusammenNein(w)))
            an == "zusammen" -> neuerEintrag(familie, 0, "eltern").put("fachkraft", true).put("absender", ich.optInt("fk"))
                .put("stand", "weitergegeben")
            an == "einzeln" -> neuerEintrag(familie, 0, "nachricht").put("ich", true).put("an_beide", true)
            an.startsWith("p") && an.drop(1).toIntOrNull() in paar ->
                neuerEintrag(familie, an.drop(1).toInt(), "nachricht").put("ich", true)
            else -> throw Abgelehnt(400, "an")
        }
        e.put("text", text).put("mail", a.inhalt.optBoolean("mail")).put("grund", a.inhalt.optString("grund"))
            .put("termine", a.inhalt.optString("termine"))
        stand(familienFaden(ich, w))
    }
    weg("POST", "klientenchat/familie/{fall}/freigabe/{id}") { a ->
        val ich = ich(a)
        val w = elternweg(ich, a.teil("fall"))
        val e = chatEintrag(ich, a.teil("id"))
        if (e.optString("sorte") != "eltern" || e.optString("stand") != "wartet" || e.optString("familie") != w.optString("familie")) {
            throw Abgelehnt(409, "nicht_offen")
        }
        val frei = a.inhalt.optBoolean("freigeben")
        val satz = a.inhalt.optString("satz").trim()
        if (!frei && satz.isEmpty()) return@weg ok(JSONObject().put("ok", false).put("meldung", "Bitte schreib kurz, warum."))
        e.put("stand", if (frei) "weitergegeben" else "nicht_weitergegeben").put(if (frei) "kommentar" else "grund", satz)
        stand(familienFaden(ich, w))
    }
    weg("POST", "klientenchat/familie/{fall}/weg") { a ->
        val ich = ich(a)
        val w = elternweg(ich, a.teil("fall"))
        val stufe = a.inhalt.optString("stufe")
        if (stufe !in STUFEN.keys) throw Abgelehnt(400, "stufe")
        w.put("zustand", stufe)
        ok(JSONObject().put("ok", true).put("meldung", "").put("stufe", stufe).put("familie", klientFamilie(ich, w)))
    }
    weg("GET", "klientenchat/me/{zeile}") { a ->
        val g = geraet(ich(a), a.teil("zeile"))
        if (a.fragen["neu"] == "1") objekte(g.getJSONArray("eintraege")).forEach { it.put("neu", false) }
        ok(meFaden(g))
    }
    weg("POST", "klientenchat/me/{zeile}") { a ->
        val ich = ich(a)
        val g = geraet(ich, a.teil("zeile"))
        val text = a.inhalt.optString("text").trim()
        if (text.isEmpty()) return@weg ok(JSONObject().put("ok", false).put("meldung", "Bitte schreib zuerst etwas."))
        g.getJSONArray("eintraege").put(
            JSONObject().put("id", naechsteId()).put("fachkraft", true).put("fk", ich.optInt("fk")).put("text", text)
                .put("tag", heute().toString()).put("uhr", uhrJetzt()),
        )
        ok(JSONObject().put("ok", true).put("meldung", "Gesendet.").put("stand", meFaden(g)))
    }
}

/** Die Stufen des Elternwegs mit ihrem Wort und dem Satz, was dann gilt. */
private val STUFEN = linkedMapOf(
    "ohne" to ("Direkt" to "Die Eltern schreiben sich direkt."),
    "mitlesen" to ("Mitlesen" to "Die Eltern schreiben sich, die Fachkraft liest mit."),
    "freigabe" to ("Mit Freigabe" to "Jede Nachricht geht erst nach Freigabe weiter."),
    "aus" to ("Aus" to "Die Eltern schreiben sich nicht über die App."),
)

private fun objekte(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

private fun zahlen(a: JSONArray): List<Int> = (0 until a.length()).map { a.getInt(it) }

private fun uhrJetzt(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

private fun Traegerserver.jetzt(): String = zeit(JSONObject().put("tag", heute().toString()).put("uhr", uhrJetzt()))

/** Der Zeitpunkt aus „tag" und „uhr" eines Eintrags, mit der Zone des Rechners. */
private fun zeit(e: JSONObject): String =
    LocalDate.parse(e.optString("tag")).atTime(LocalTime.parse(e.optString("uhr")))
        .atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

private fun fall(familie: String): Int = familie.removePrefix("F").toIntOrNull() ?: 0

private fun Traegerserver.naechsteId(): Int =
    ((liste("klientenchat") + liste("familiengeraete").flatMap { objekte(it.optJSONArray("eintraege")) }).maxOfOrNull { it.optInt("id") } ?: 0) + 1

private fun Traegerserver.neuerEintrag(familie: String, person: Int, sorte: String): JSONObject {
    if (!daten.has("klientenchat")) daten.put("klientenchat", JSONArray())
    val e = JSONObject().put("id", naechsteId()).put("familie", familie).put("person", person).put("sorte", sorte)
        .put("tag", heute().toString()).put("uhr", uhrJetzt())
    daten.getJSONArray("klientenchat").put(e)
    return e
}

private fun Traegerserver.chatEintrag(ich: JSONObject, id: String): JSONObject =
    liste("klientenchat").firstOrNull { it.optString("id") == id && meine(ich, it.optString("familie")) } ?: throw Abgelehnt(404, "nicht_da")

/** Ob [ich] die Familie betreut (zuständig oder gerade in Vertretung). */
private fun Traegerserver.meine(ich: JSONObject, familie: String): Boolean =
    familie(familie)?.let { it.optInt("fk") == ich.optInt("fk") || it.optJSONObject("vertretung")?.optInt("fk") == ich.optInt("fk") } == true

private fun Traegerserver.klient(ich: JSONObject, person: String, fall: String): JSONObject =
    liste("klienten").firstOrNull { it.optString("person") == person && fall(it.optString("familie")).toString() == fall }
        ?.takeIf { meine(ich, it.optString("familie")) } ?: throw Abgelehnt(404, "nicht_da")

private fun Traegerserver.klientZu(e: JSONObject): JSONObject? =
    liste("klienten").firstOrNull { it.optInt("person") == e.optInt("person") && it.optString("familie") == e.optString("familie") }

private fun Traegerserver.eintraegeVon(p: JSONObject): List<JSONObject> =
    liste("klientenchat").filter { it.optString("familie") == p.optString("familie") && it.optInt("person") == p.optInt("person") }
        .sortedWith(compareBy({ it.optString("tag") }, { it.optString("uhr") }, { it.optInt("id") }))

private fun Traegerserver.elternweg(ich: JSONObject, fall: String): JSONObject =
    liste("elternwege").firstOrNull { fall(it.optString("familie")).toString() == fall }
        ?.takeIf { meine(ich, it.optString("familie")) } ?: throw Abgelehnt(404, "nicht_da")

private fun Traegerserver.familienEintraege(w: JSONObject): List<JSONObject> {
    val paar = zahlen(w.getJSONArray("paar"))
    return liste("klientenchat").filter { it.optString("familie") == w.optString("familie") && (it.optInt("person") == 0 || it.optInt("person") in paar) }
        .sortedWith(compareBy({ it.optString("tag") }, { it.optString("uhr") }, { it.optInt("id") }))
}

private fun Traegerserver.person(id: Int): JSONObject? = liste("klienten").firstOrNull { it.optInt("person") == id }

private fun vorname(p: JSONObject?): String = p?.optString("name")?.substringBefore(' ').orEmpty()

/** Ein Eintrag, wie klientEintragAus ihn liest. */
private fun Traegerserver.eintrag(e: JSONObject): JSONObject {
    val j = JSONObject().put("sorte", e.optString("sorte")).put("id", e.optInt("id")).put("am", zeit(e))
    when (e.optString("sorte")) {
        "rueckmeldung" -> {
            val t = liste("termine").firstOrNull { it.optInt("nr") == e.optInt("termin_nr") }
            j.put("typ", e.optString("typ")).put("typ_wort", e.optString("typ_wort")).put("betreff", e.optString("betreff"))
                .put("text", e.optString("text")).put("offen", e.optBoolean("offen")).put("status", e.optString("status"))
                .put("knoepfe", e.optJSONArray("knoepfe") ?: JSONArray())
                .put("termin", t?.let { kurzerTag(it.optString("tag")) + ", " + it.optString("von") } ?: "")
        }
        "vermerk" -> j.put("art", e.optString("art")).put("von", e.optString("wer")).put("kommentar", e.optString("kommentar"))
        else -> j.put("ich", e.optBoolean("ich")).put("text", e.optString("text"))
            .put("autor", if (e.optBoolean("ich")) "" else person(e.optInt("person"))?.optString("name").orEmpty())
            .put("gelesen", e.has("gelesen_am")).put("gelesen_am", e.optJSONObject("gelesen_am")?.let { zeit(it) })
            .put("zurueckziehen", e.optBoolean("ich") && !e.has("weg")).put("weg", e.optJSONObject("weg"))
    }
    return j
}

private fun kurzerTag(iso: String): String =
    runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EE dd.MM.", Locale.GERMANY)) }.getOrDefault(iso)

/** Die Zeile einer Person für die Liste und den Kopf ihres Gesprächs. */
private fun Traegerserver.klientZeile(p: JSONObject): JSONObject {
    val f = familie(p.optString("familie"))
    val e = eintraegeVon(p)
    val letzte = e.lastOrNull { it.optString("sorte") == "nachricht" }
    val kinder = objekte(f?.optJSONArray("personen")).filter { it.optString("rolle") == "Kind" }.joinToString(", ") { vorname(it) }
    val achtA = objekte(f?.optJSONArray("marken")).any { it.optString("text").contains("8a") }
    return JSONObject().put("person", p.optInt("person")).put("fall_id", fall(p.optString("familie"))).put("name", p.optString("name"))
        .put("kuerzel", f?.optString("kurz").orEmpty()).put("kind", kinder).put("acht_a", achtA)
        .put("letzte", letzte?.optString("text").orEmpty()).put("letzte_ich", letzte?.optBoolean("ich") == true)
        .put("letzte_am", letzte?.let { zeit(it) })
        .put("ungelesen", e.count { !it.optBoolean("ich") && it.optBoolean("neu") })
        .put("offen", e.count { it.optString("sorte") == "rueckmeldung" && it.optBoolean("offen") })
        .put("dran", letzte != null && !letzte.optBoolean("ich")).put("erledigt", p.optBoolean("erledigt"))
        .put("bei_leitung", p.optBoolean("bei_leitung")).put("portal_aktiv", p.optBoolean("portal"))
}

private fun Traegerserver.klientFaden(ich: JSONObject, p: JSONObject): JSONObject {
    val f = familie(p.optString("familie"))
    val rolle = objekte(f?.optJSONArray("personen")).firstOrNull { it.optString("name") == p.optString("name") }?.optString("rolle")
    val leitung = p.optBoolean("bei_leitung")
    val darf = !leitung || ich.optBoolean("leitung")
    val kopf = klientZeile(p).put("rolle", rolle.orEmpty()).put("fall", f?.optString("name").orEmpty())
        .put("grund", if (darf) "" else "Das Gespräch liegt bei der Leitung.").put("darf", darf).put("email_ok", p.optBoolean("email"))
        .put("erledigen", p.optBoolean("erledigen") && !p.optBoolean("erledigt")).put("kommentar_pflicht", p.optBoolean("kommentar_pflicht"))
        .put("weiche", !leitung && !ich.optBoolean("leitung")).put("kontakte", JSONArray())
    return JSONObject().put("kopf", kopf).put("eintraege", JSONArray(eintraegeVon(p).map { eintrag(it) }))
}

private fun zusammenNein(w: JSONObject): String? =
    if (w.optString("zustand") == "aus") "Der Weg zwischen den Eltern ist ausgeschaltet." else null

/** Die Familie, wie klientFamilieAus sie liest, mit ihrem Elternweg. */
private fun Traegerserver.klientFamilie(ich: JSONObject, w: JSONObject): JSONObject {
    val f = familie(w.optString("familie"))
    val paar = zahlen(w.getJSONArray("paar"))
    val zustand = w.optString("zustand")
    val saetze = JSONObject()
    STUFEN.forEach { (stufe, wortSatz) -> saetze.put(stufe, wortSatz.second) }
    val wahl = STUFEN.map { (stufe, wortSatz) ->
        val folge = when {
            stufe == "aus" -> "aus"
            zustand == "aus" -> "ein"
            else -> "sofort"
        }
        JSONObject().put("stufe", stufe).put("wort", wortSatz.first).put("knopf", wortSatz.first).put("an", stufe == zustand)
            .put("gesperrt", false).put("folge", folge)
    }
    val weg = JSONObject().put("jetzt", STUFEN[zustand]?.first).put("zustand", zustand).put("sperre", false).put("warum", "")
        .put("schutz", "").put("mod", ich.optString("name")).put("mod_vorname", ich.optString("vorname"))
        .put("a", vorname(person(paar[0]))).put("b", vorname(person(paar[1]))).put("saetze", saetze).put("wahl", JSONArray(wahl))
    val rest = liste("klienten").filter { it.optString("familie") == w.optString("familie") && it.optInt("person") !in paar }
    return JSONObject().put("fall_id", fall(w.optString("familie"))).put("kopf", f?.optString("name").orEmpty())
        .put("kopf_rest", f?.optString("bereich").orEmpty()).put("paar", JSONArray(paar))
        .put("rest", JSONArray(rest.map { it.optInt("person") })).put("verbunden", zustand != "aus").put("weg", weg)
}

/** Die Termine der Familie ab heute als Vorschläge für die Terminleiste; sie gelten für alle Empfänger. */
private fun Traegerserver.chatTermine(familie: String, paar: List<Int>): JSONArray = JSONArray(
    liste("termine").filter {
        it.optString("familie") == familie && it.optString("stand") == "geplant" && !LocalDate.parse(it.optString("tag")).isBefore(heute())
    }.sortedBy { it.optString("tag") + it.optString("von") }.map { t ->
        val tag = LocalDate.parse(t.optString("tag"))
        val kurz = kurzerTag(t.optString("tag")) + " " + t.optString("von")
        JSONObject().put("id", t.optInt("nr")).put("art", t.optString("art")).put("wort", t.optString("art"))
            .put("lang", t.optString("titel")).put("gespraech", t.optString("art") == "Gespräch").put("kurz", kurz)
            .put("tag_lang", tag.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)))
            .put("zeit", t.optString("von") + "–" + t.optString("bis")).put("raus", t.optString("art") + " am " + kurz)
            .put("zeile", "Termin: ${t.optString("art")}, $kurz–${t.optString("bis")} Uhr")
            .put("an", JSONArray(listOf("einzeln", "zusammen") + paar.map { "p$it" }))
    },
)

private fun Traegerserver.familienFaden(ich: JSONObject, w: JSONObject): JSONObject {
    val familie = w.optString("familie")
    val f = familie(familie)
    val paar = zahlen(w.getJSONArray("paar"))
    val eltern = paar.mapNotNull { person(it) }.map { p ->
        JSONObject().put("person", p.optInt("person")).put("vorname", vorname(p)).put("name", p.optString("name"))
            .put("email_ok", p.optBoolean("email")).put("portal_aktiv", p.optBoolean("portal"))
            .put("erledigen", p.optBoolean("erledigen") && !p.optBoolean("erledigt")).put("kommentar_pflicht", p.optBoolean("kommentar_pflicht"))
    }
    val kopf = JSONObject().put("fall_id", fall(familie)).put("name", f?.optString("name").orEmpty()).put("fall", f?.optString("bereich").orEmpty())
        .put("darf", true).put("eltern", JSONArray(eltern)).put("zusammen_nein", zusammenNein(w))
        .put("kernzeit", w.optBoolean("kernzeit", true)).put("termine", chatTermine(familie, paar))
    val lesende = paar.mapNotNull { person(it) }.map { JSONObject().put("vorname", vorname(it)).put("am", JSONObject.NULL) }
    val eintraege = familienEintraege(w).map { e ->
        if (e.optString("sorte") == "eltern") {
            val fachkraft = e.optBoolean("fachkraft")
            val von = if (fachkraft) fachkraft(e.optInt("absender"))?.optString("name").orEmpty() else person(e.optInt("absender"))?.optString("name").orEmpty()
            JSONObject().put("sorte", "eltern").put("id", e.optInt("id")).put("am", zeit(e)).put("fachkraft", fachkraft).put("von", von)
                .put("an", if (fachkraft) "beide" else person(e.optInt("empfaenger"))?.optString("name").orEmpty())
                .put("text", e.optString("text")).put("stand", e.optString("stand")).put("grund", e.optString("grund"))
                .put("kommentar", e.optString("kommentar")).put("gelesen_je", if (fachkraft) JSONArray(lesende) else JSONArray())
                .put("entscheiden", e.optString("stand") == "wartet" && w.optString("zustand") == "freigabe")
        } else {
            val p = person(e.optInt("person"))
            eintrag(e).put("person", e.optInt("person")).put("vorname", vorname(p)).put("an_beide", e.optBoolean("an_beide"))
                .put("gelesen_je", if (e.optBoolean("an_beide")) JSONArray(lesende) else JSONArray())
        }
    }
    return JSONObject().put("kopf", kopf).put("eintraege", JSONArray(eintraege))
}

/** Die Listen für GET klientenchat: Gespräche, Familien mit Elternweg, Familiengeräte. */
private fun Traegerserver.klientenliste(ich: JSONObject): JSONObject {
    val gespraeche = liste("klienten").filter { meine(ich, it.optString("familie")) }.map { klientZeile(it) }
        .sortedByDescending { it.optString("letzte_am") }
    val familien = liste("elternwege").filter { meine(ich, it.optString("familie")) }.map { klientFamilie(ich, it) }
    val me = liste("familiengeraete").filter { meine(ich, it.optString("familie")) }.map { meKarte(it) }
    val zahl = gespraeche.sumOf { it.optInt("ungelesen") } + me.sumOf { it.optInt("ungelesen") }
    return JSONObject().put("gespraeche", JSONArray(gespraeche)).put("zahl", zahl).put("verfuegbar", true)
        .put("familien", JSONArray(familien)).put("me", JSONArray(me))
}

private fun Traegerserver.geraet(ich: JSONObject, zeile: String): JSONObject =
    liste("familiengeraete").firstOrNull { it.optString("zeile") == zeile }?.takeIf { meine(ich, it.optString("familie")) }
        ?: throw Abgelehnt(404, "nicht_da")

private fun Traegerserver.meKarte(g: JSONObject): JSONObject {
    val f = familie(g.optString("familie"))
    val e = objekte(g.optJSONArray("eintraege"))
    val letzte = e.lastOrNull()
    return JSONObject().put("zeile", g.optInt("zeile")).put("art", "paar").put("name", g.optString("name"))
        .put("fall", f?.optString("name").orEmpty()).put("kuerzel", f?.optString("kurz").orEmpty())
        .put("ungelesen", e.count { it.optBoolean("neu") }).put("wartet", letzte != null && !letzte.optBoolean("fachkraft"))
        .put("letzte", letzte?.optString("text").orEmpty()).put("letzte_ich", letzte?.optBoolean("fachkraft") == true)
        .put("letzte_am", letzte?.let { zeit(it) }).put("darf", true).put("chip", "Familien-App").put("hinweis", "")
        .put("knopf", "Antworten").put("unter", "Die Familie liest die Antwort in ihrer App.").put("leer", "Noch nichts geschrieben.")
        .put("nur", "").put("fall_id", fall(g.optString("familie")))
}

private fun Traegerserver.meFaden(g: JSONObject): JSONObject = JSONObject().put("kopf", meKarte(g)).put(
    "eintraege",
    JSONArray(objekte(g.optJSONArray("eintraege")).map { e ->
        val wer = if (e.optBoolean("fachkraft")) fachkraft(e.optInt("fk"))?.optString("name") else person(e.optInt("person"))?.optString("name")
        JSONObject().put("id", e.optInt("id")).put("am", zeit(e)).put("fachkraft", e.optBoolean("fachkraft")).put("wer", wer.orEmpty())
            .put("text", e.optString("text")).put("datei", "").put("notiz", "")
    }),
)

private fun stand(faden: JSONObject?): Antwort = ok(JSONObject().put("ok", true).put("meldung", "").put("stand", faden))
