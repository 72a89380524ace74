// Ersatzserver, Bereich Dokumentation (J14): die offenen Dokumentationen (GET doku), die Akte einer
// Familie (Verlauf mit Stundenkonto, Dokumentationen seitenweise, Unterlagen, eine Unterlage als PDF
// mit Range), das Blatt eines Termins und was die Doku-Seiten schicken (Status, Art und Ort, Kontakt).
// Die geschriebenen Dokumentationen liegen unter „dokumentationen", die Termine unter „termine".
package de.evmenix.unterwegs.stubs

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** So viele Dokumentationen liefert `akte/A?ab=N` auf einmal. */
private const val SEITE = 20

private val DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Die Familie (Akte) [id], wenn [ich] sie sehen darf: eigene, vertretene, als Leitung jede. */
internal fun Traegerserver.akteVon(id: String, ich: JSONObject): JSONObject {
    val f = familie(id) ?: throw Abgelehnt(404, "nicht_da")
    val fk = ich.optInt("fk")
    if (f.optInt("fk") != fk && f.optJSONObject("vertretung")?.optInt("fk") != fk && !ich.optBoolean("leitung")) {
        throw Abgelehnt(403, "nicht_erlaubt")
    }
    return f
}

/** Ein eigener Termin nach seiner Nummer. */
private fun Traegerserver.meinTermin(nr: String, ich: JSONObject): JSONObject =
    liste("termine").firstOrNull { it.optString("nr") == nr && wahrnehmend(it) == ich.optInt("fk") }
        ?: throw Abgelehnt(404, "nicht_da")

private fun stunden(d: JSONObject): Double =
    Duration.between(LocalTime.parse(d.optString("von")), LocalTime.parse(d.optString("bis"))).toMinutes() / 60.0

/** Legt eine Dokumentation zum Termin [t] an und gibt ihre Kennung zurück. */
private fun Traegerserver.dokumentieren(t: JSONObject, ich: JSONObject, felder: JSONObject): String {
    val id = "d" + (liste("dokumentationen").maxOfOrNull { it.optString("id").drop(1).toInt() }?.plus(1) ?: 1)
    val d = JSONObject().put("id", id).put("akte", t.optString("familie")).put("tag", t.optString("tag"))
        .put("von", t.optString("von")).put("bis", t.optString("bis")).put("art", t.optString("art"))
        .put("fk", ich.optInt("fk")).put("termin", t.optString("nr"))
    felder.keys().forEach { d.put(it, felder.get(it)) }
    daten.getJSONArray("dokumentationen").put(d)
    return id
}

/** Eine abgelehnte Eingabe: die App zeigt die Meldung, nichts ist gespeichert. */
private fun nichtOk(meldung: String) =
    Antwort(422, JSONObject().put("ok", false).put("meldung", meldung).toString().toByteArray())

private fun okMit(meldung: String, stand: JSONObject? = null) =
    ok(JSONObject().put("ok", true).put("meldung", meldung).put("stand", stand))

/** Das Blatt eines Termins: Art und Ort (nur Familienhilfe), Text, Warnstufen mit dem Gespeicherten, Erinnerungen. */
private fun Traegerserver.blatt(t: JSONObject): JSONObject {
    val f = familie(t.optString("familie"))
    val warn = JSONObject(daten.getJSONObject("doku_warn").toString())
    t.optJSONObject("stufen")?.let { s ->
        val themen = warn.getJSONObject("themen")
        s.keys().forEach { themen.optJSONObject(it)?.put("gesetzt", s.optString(it)) }
    }
    val b = JSONObject().put("titel", t.optString("titel")).put("familie", f?.optString("name"))
        .put("datum", t.optString("tag")).put("stand", t.optString("stand")).put("text", t.optString("doku_text"))
        .put("warn", warn).put("erinnerungen", f?.optJSONArray("erinnerungen") ?: JSONArray())
    if (f?.optString("bereich_kurz") == "spf") {
        val art = JSONObject(t.optJSONObject("art_ort")?.toString() ?: JSONObject().put("typ", t.optString("art")).toString())
        b.put("art", art.put("typen", JSONArray(listOf("Hausbesuch", "Gespräch im Büro", "Telefonat", "Begleitung"))))
    }
    return b
}

internal fun Traegerserver.dokumentationWege() {
    // Eigene Termine, deren Dokumentation fehlt (vergangen, nicht ausgefallen, nicht dokumentiert), die ältesten zuerst.
    weg("GET", "doku") { a ->
        val ich = ich(a)
        val offen = liste("termine").filter { wahrnehmend(it) == ich.optInt("fk") && dokuFehlt(it) }
            .sortedBy { it.optString("tag") + it.optString("von") }
        ok(JSONObject().put("eintraege", JSONArray(offen.map { t ->
            val f = familie(t.optString("familie"))
            JSONObject().put("bereich", f?.optString("bereich_kurz")).put("nr", t.optInt("nr")).put("titel", t.optString("titel"))
                .put("datum", t.optString("tag")).put("von", t.optString("von")).put("bis", t.optString("bis"))
                .put("stand", t.optString("stand")).put("aufgabe", t.optString("aufgabe"))
                .put("akte", f?.optString("id")).put("familie", f?.optString("name")).put("familie_bereich", f?.optString("bereich"))
        })))
    }

    // Das Stundenkonto seit Beginn der Bewilligung und je Monat: geleistete Stunden, Kontakte, Ausfälle.
    weg("GET", "akte/{a}/verlauf") { a ->
        val f = akteVon(a.teil("a"), ich(a))
        val akte = f.optJSONObject("akte")?.takeIf { it.has("bewilligt") } ?: throw Abgelehnt(404, "nicht_da")
        val soll = akte.optDouble("bewilligt")
        val seit = LocalDate.parse(akte.optString("von"))
        val docs = liste("dokumentationen").filter { it.optString("akte") == f.optString("id") && !LocalDate.parse(it.optString("tag")).isBefore(seit) }
        val monate = generateSequence(YearMonth.from(seit)) { it.plusMonths(1) }.takeWhile { !it.isAfter(YearMonth.from(heute())) }.toList()
        val jeMonat = monate.map { m ->
            val im = docs.filter { YearMonth.from(LocalDate.parse(it.optString("tag"))) == m }
            val fertig = im.filter { it.optString("stand") == "fertig" }
            JSONObject().put("monat", m.toString()).put("ist", fertig.sumOf { stunden(it) }).put("soll", soll)
                .put("kontakte", fertig.size).put("ausgefallen", im.size - fertig.size).put("laeuft", m == YearMonth.from(heute()))
        }
        val ist = jeMonat.sumOf { it.getDouble("ist") }
        val gesamt = soll * monate.size
        ok(JSONObject().put("monate", JSONArray(jeMonat)).put("konto", JSONObject().put("seit", seit.format(DATUM))
            .put("ist", ist).put("soll", gesamt).put("wert", ist - gesamt).put("kontakte", jeMonat.sumOf { it.getInt("kontakte") })))
    }

    // Die Dokumentationen der Akte, neueste zuerst, ab der Stelle ?ab=N; „weitere", solange mehr folgen.
    weg("GET", "akte/{a}") { a ->
        val f = akteVon(a.teil("a"), ich(a))
        val ab = a.fragen["ab"]?.toIntOrNull() ?: 0
        val alle = liste("dokumentationen").filter { it.optString("akte") == f.optString("id") }
            .sortedByDescending { it.optString("tag") + it.optString("von") }
        ok(JSONObject().put("weitere", alle.size > ab + SEITE).put("eintraege", JSONArray(alle.drop(ab).take(SEITE).map { d ->
            JSONObject().put("id", d.optString("id")).put("datum", d.optString("tag")).put("zeit", d.optString("von") + "–" + d.optString("bis"))
                .put("art", d.optString("art")).put("stand", d.optString("stand")).put("grund", d.opt("grund"))
                .put("wer", fachkraft(d.optInt("fk"))?.optString("name")).put("warnsignal", d.optBoolean("warnsignal"))
        })))
    }

    weg("GET", "akte/{a}/unterlagen") { a ->
        val akte = akteVon(a.teil("a"), ich(a)).optJSONObject("akte") ?: JSONObject()
        val eintraege = objekteVon(akte.optJSONArray("unterlagen")).map { u ->
            val e = JSONObject(u.toString()).put("datum", u.optString("am")).put("art", u.optString("art", "dokument"))
            if (u.has("datei")) e.put("groesse", pdf.size).put("oeffnen", true)
            e
        }
        ok(JSONObject().put("eintraege", JSONArray(eintraege)).put("entbindungen", akte.optJSONArray("entbindungen") ?: JSONArray())
            .put("kinderschutz", akte.optJSONArray("kinderschutz") ?: JSONArray()).put("wasserzeile", akte.optString("wasserzeile")))
    }

    // Eine Unterlage als Datei; mit Range nur der Rest (siehe datei).
    weg("GET", "akte/{a}/unterlagen/{d}") { a ->
        val akte = akteVon(a.teil("a"), ich(a)).optJSONObject("akte") ?: JSONObject()
        objekteVon(akte.optJSONArray("unterlagen")).firstOrNull { it.optString("id") == a.teil("d") && it.has("datei") }
            ?: throw Abgelehnt(404, "nicht_da")
        datei(a, pdf, "application/pdf")
    }

    weg("GET", "doku/{b}/{id}") { a -> ok(blatt(meinTermin(a.teil("id"), ich(a)))) }

    weg("GET", "doku/eintrag/{id}") { a ->
        val ich = ich(a)
        val d = liste("dokumentationen").firstOrNull { it.optString("id") == a.teil("id") } ?: throw Abgelehnt(404, "nicht_da")
        val f = akteVon(d.optString("akte"), ich)
        val warn = daten.getJSONObject("doku_warn")
        val stufen = d.optJSONObject("stufen")?.let { s ->
            s.keys().asSequence().map { t ->
                JSONObject().put("label", warn.getJSONObject("themen").optJSONObject(t)?.optString("label")).put("stufe", s.optString(t))
                    .put("wort", warn.getJSONObject("worte").optString(s.optString(t)))
            }.toList()
        }.orEmpty()
        ok(JSONObject().put("familie", f.optString("name")).put("art", d.optString("art"))
            .put("zeit", LocalDate.parse(d.optString("tag")).format(DATUM) + ", " + d.optString("von") + "–" + d.optString("bis"))
            .put("stand", d.optString("stand")).put("wer", fachkraft(d.optInt("fk"))?.optString("name"))
            .put("grund", d.optString("grund")).put("text", d.optString("text")).put("stufen", JSONArray(stufen)))
    }

    // done: hat stattgefunden; ausgefallen: mit Grund, wird als Ausfall dokumentiert; fertig: das Blatt wird zur Dokumentation.
    weg("POST", "doku/{b}/{id}/status") { a ->
        val ich = ich(a)
        val t = meinTermin(a.teil("id"), ich)
        val i = a.inhalt
        when (i.optString("status")) {
            "done" -> {
                t.put("stand", "stattgefunden")
                okMit("")
            }
            "ausgefallen" -> {
                val grund = i.optString("grund").trim()
                if (grund.isEmpty()) return@weg nichtOk("Bitte gib an, warum der Termin ausgefallen ist.")
                t.put("stand", "ausgefallen")
                dokumentieren(t, ich, JSONObject().put("stand", "ausgefallen").put("grund", grund))
                okMit("Der Ausfall ist eingetragen.")
            }
            "fertig" -> {
                val text = i.optString("text").trim()
                if (text.isEmpty()) return@weg nichtOk("Bitte schreib auf, was passiert ist.")
                val stufen = i.optJSONObject("stufen") ?: JSONObject()
                t.put("stand", "stattgefunden").put("dokumentiert", true).put("doku_text", text).put("stufen", stufen)
                val id = dokumentieren(t, ich, JSONObject().put("stand", "fertig").put("text", text).put("stufen", stufen)
                    .put("warnsignal", stufen.keys().asSequence().any { stufen.optString(it) == "rot" }))
                okMit("Dokumentiert.", JSONObject().put("eintrag", id))
            }
            else -> throw Abgelehnt(400, "unbekannt")
        }
    }

    weg("POST", "doku/spf/{id}/art") { a ->
        val t = meinTermin(a.teil("id"), ich(a))
        val i = a.inhalt
        if (i.optString("typ").isBlank()) return@weg nichtOk("Bitte wähle die Art des Termins.")
        if (i.optString("ohne_beisein_wer").isNotBlank() && i.optString("ohne_beisein").isBlank()) {
            return@weg nichtOk("Bitte schreib, warum die Familie nicht dabei war.")
        }
        t.put("art_ort", JSONObject(i.toString()))
        okMit("Art und Ort sind gespeichert.", blatt(t))
    }

    weg("POST", "doku/spf/{id}/kontakt") { a ->
        val ich = ich(a)
        val t = meinTermin(a.teil("id"), ich)
        val i = a.inhalt
        if (i.optString("ergebnis").isBlank()) return@weg nichtOk("Bitte trag das Ergebnis ein.")
        val am = runCatching { LocalDate.parse(i.optString("am").trim(), DATUM) }.getOrDefault(heute())
        t.put("dokumentiert", true)
        dokumentieren(t, ich, JSONObject().put("tag", am.toString()).put("art", "Kontakt: " + i.optString("wie"))
            .put("stand", "fertig").put("text", i.optString("ergebnis")))
        okMit("Der Kontakt ist dokumentiert.")
    }
}

private fun objekteVon(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }

/** Die Beispiel-Unterlage stubs/unterlage.pdf (zwei Seiten). */
private val pdf: ByteArray by lazy {
    Traegerserver::class.java.getResourceAsStream("/unterlage.pdf")!!.use { it.readBytes() }
}
