// Ersatzserver, Bereich Jugendamt (J23): die Kontakte der Jugendämter (GET jugendamt, eigene und je
// Amt), ein Kontakt mit Verlauf (GET jugendamt/N), eintragen (POST jugendamt), ändern (POST
// jugendamt/N; eine neue E-Mail-Adresse wartet, bis jemand anderes sie bestätigt), eine wartende
// E-Mail bestätigen oder ablehnen und eine Änderung zurücknehmen.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.jugendamtWege() {
    weg("GET", "jugendamt") { a -> ok(jugendamtListe(ich(a))) }
    weg("GET", "jugendamt/{id}") { a ->
        val ich = ich(a)
        val k = jaKontakt(a.teil("id"))
        val familien = k.optJSONArray("familien").texte().mapNotNull { familie(it) }
        val wartet = jaWartet(k)
        ok(
            jaKontaktJson(k, ich)
                .put("betrifft", JSONObject().put("familien", familien.size).put("fachkraefte", familien.map { it.optInt("fk") }.distinct().size))
                .put("verlauf_an", traeger.optBoolean("ja_verlauf", true))
                .put("darf_bestaetigen", wartet != null && wartet.optInt("fk") != ich.optInt("fk"))
                .put("verlauf", JSONArray(liste("jugendamt_verlauf").filter { it.optInt("kontakt") == k.optInt("id") }
                    .sortedByDescending { it.optInt("id") }.map { jaVerlaufJson(it) })),
        )
    }
    weg("POST", "jugendamt") { a ->
        val ich = ich(a)
        val b = a.inhalt
        val name = b.optString("name").trim()
        val amt = liste("jugendamt_aemter").firstOrNull { it.optInt("id") == b.optInt("amt") }
        when {
            amt == null -> jaAntwort(false, "Bitte wähle ein Jugendamt.")
            name.isEmpty() -> jaAntwort(false, "Bitte gib einen Namen ein.")
            liste("jugendamt_kontakte").any { it.optInt("amt") == b.optInt("amt") && it.optString("name").equals(name, true) } ->
                jaAntwort(false, "$name ist bei diesem Amt schon eingetragen.")
            else -> {
                val id = (liste("jugendamt_kontakte").maxOfOrNull { it.optInt("id") } ?: 0) + 1
                daten.getJSONArray("jugendamt_kontakte").put(
                    JSONObject().put("id", id).put("amt", amt.optInt("id")).put("anrede", b.optString("anrede")).put("name", name)
                        .put("telefon", b.optString("telefon").trim()).put("email", b.optString("email").trim()).put("familien", JSONArray()),
                )
                jaVermerken(id, "angelegt", "name", "", name, "gilt", ich)
                jaAntwort(true, "$name ist eingetragen.", jugendamtListe(ich))
            }
        }
    }
    // Name und Telefon gelten sofort, eine neue E-Mail-Adresse erst nach der Bestätigung.
    weg("POST", "jugendamt/{id}") { a ->
        val ich = ich(a)
        val k = jaKontakt(a.teil("id"))
        val felder = listOf("name", "telefon", "email").filter { a.inhalt.has(it) && a.inhalt.optString(it).trim() != k.optString(it) }
        if (felder.isEmpty()) return@weg jaAntwort(false, "Es hat sich nichts geändert.")
        if ("name" in felder && a.inhalt.optString("name").isBlank()) return@weg jaAntwort(false, "Bitte gib einen Namen ein.")
        for (feld in felder) {
            val neu = a.inhalt.optString(feld).trim()
            if (feld == "email") {
                jaWartet(k)?.put("status", "ersetzt")
                jaVermerken(k.optInt("id"), "geaendert", feld, k.optString(feld), neu, "wartet", ich)
            } else {
                jaErsetzen(k.optInt("id"), feld)
                jaVermerken(k.optInt("id"), "geaendert", feld, k.optString(feld), neu, "gilt", ich)
                k.put(feld, neu)
            }
        }
        jaAntwort(true, if ("email" in felder) "Gespeichert. Die neue E-Mail-Adresse gilt, sobald jemand sie bestätigt." else "Gespeichert.")
    }
    weg("POST", "jugendamt/verlauf/{id}/email") { a ->
        val ich = ich(a)
        val v = jaVerlauf(a.teil("id"))
        when {
            v.optString("feld") != "email" || v.optString("status") != "wartet" -> jaAntwort(false, "Diese Änderung wartet nicht mehr.")
            v.optInt("fk") == ich.optInt("fk") -> jaAntwort(false, "Deine eigene Änderung muss jemand anderes bestätigen.")
            a.inhalt.optBoolean("ja") -> {
                jaErsetzen(v.optInt("kontakt"), "email")
                v.put("status", "gilt").put("am", heute().toString())
                jaKontakt(v.optString("kontakt")).put("email", v.optString("nachher"))
                jaAntwort(true, "Die neue E-Mail-Adresse gilt jetzt.")
            }
            else -> {
                v.put("status", "abgelehnt")
                jaAntwort(true, "Die neue E-Mail-Adresse ist abgelehnt.")
            }
        }
    }
    weg("POST", "jugendamt/verlauf/{id}/wiederherstellen") { a ->
        val ich = ich(a)
        val v = jaVerlauf(a.teil("id"))
        if (v.optString("status") != "gilt" || v.optString("art") in setOf("angelegt", "geloescht")) {
            return@weg jaAntwort(false, "Diese Änderung lässt sich nicht zurücknehmen.")
        }
        val k = jaKontakt(v.optString("kontakt"))
        val feld = v.optString("feld")
        jaErsetzen(k.optInt("id"), feld)
        jaVermerken(k.optInt("id"), "wiederhergestellt", feld, k.optString(feld), v.optString("vorher"), "gilt", ich)
        k.put(feld, v.optString("vorher"))
        jaAntwort(true, "Die Änderung ist zurückgenommen.")
    }
}

private fun jaAntwort(ok: Boolean, meldung: String, stand: JSONObject? = null) =
    ok(JSONObject().put("ok", ok).put("meldung", meldung).putOpt("stand", stand))

private fun jaDatum(iso: String) = LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

private fun JSONArray?.texte(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

private fun Traegerserver.jaKontakt(id: String): JSONObject =
    liste("jugendamt_kontakte").firstOrNull { it.optString("id") == id } ?: throw Abgelehnt(404, "nicht_da")

private fun Traegerserver.jaVerlauf(id: String): JSONObject =
    liste("jugendamt_verlauf").firstOrNull { it.optString("id") == id } ?: throw Abgelehnt(404, "nicht_da")

/** Die neue E-Mail-Adresse des Kontakts, die auf Bestätigung wartet. */
private fun Traegerserver.jaWartet(k: JSONObject): JSONObject? =
    liste("jugendamt_verlauf").firstOrNull { it.optInt("kontakt") == k.optInt("id") && it.optString("feld") == "email" && it.optString("status") == "wartet" }

/** Was bisher für das Feld galt, ist nun ersetzt (und lässt sich nicht mehr zurücknehmen). */
private fun Traegerserver.jaErsetzen(kontakt: Int, feld: String) {
    liste("jugendamt_verlauf").filter { it.optInt("kontakt") == kontakt && it.optString("feld") == feld && it.optString("status") == "gilt" }
        .forEach { it.put("status", "ersetzt") }
}

private fun Traegerserver.jaVermerken(kontakt: Int, art: String, feld: String, vorher: String, nachher: String, status: String, ich: JSONObject) {
    if (!daten.has("jugendamt_verlauf")) daten.put("jugendamt_verlauf", JSONArray())
    val id = (liste("jugendamt_verlauf").maxOfOrNull { it.optInt("id") } ?: 0) + 1
    daten.getJSONArray("jugendamt_verlauf").put(
        JSONObject().put("id", id).put("kontakt", kontakt).put("art", art).put("feld", feld).put("vorher", vorher)
            .put("nachher", nachher).put("status", status).put("fk", ich.optInt("fk")).put("am", heute().toString()),
    )
}

private fun Traegerserver.jaVerlaufJson(v: JSONObject): JSONObject =
    JSONObject().put("id", v.optInt("id")).put("art", v.optString("art")).put("feld", v.optString("feld"))
        .put("vorher", v.optString("vorher")).put("nachher", v.optString("nachher")).put("status", v.optString("status"))
        .put("wer", fachkraft(v.optInt("fk"))?.optString("name").orEmpty()).put("am", jaDatum(v.optString("am")))

/** Ein Kontakt, wie die App ihn liest: „meine" zählt die Familien von [ich], die er betreut. */
private fun Traegerserver.jaKontaktJson(k: JSONObject, ich: JSONObject): JSONObject {
    val amt = liste("jugendamt_aemter").firstOrNull { it.optInt("id") == k.optInt("amt") }
    val j = JSONObject().put("id", k.optInt("id")).put("name", k.optString("name"))
        .put("amt", amt?.optString("name").orEmpty()).put("amt_id", k.optInt("amt"))
        .put("telefon", k.optString("telefon").ifBlank { null } ?: JSONObject.NULL)
        .put("email", k.optString("email").ifBlank { null } ?: JSONObject.NULL)
        .put("meine", k.optJSONArray("familien").texte().count { familie(it)?.optInt("fk") == ich.optInt("fk") })
    jaWartet(k)?.let {
        j.put("email_wartet", JSONObject().put("id", it.optInt("id")).put("email", it.optString("nachher"))
            .put("wer", fachkraft(it.optInt("fk"))?.optString("name").orEmpty()))
    }
    // Die letzte geltende Änderung: zurückgenommen, neue E-Mail oder sonst geändert.
    liste("jugendamt_verlauf").filter { it.optInt("kontakt") == k.optInt("id") && it.optString("status") == "gilt" }
        .maxByOrNull { it.optInt("id") }?.let {
            val art = when {
                it.optString("art") == "wiederhergestellt" -> "zurueck"
                it.optString("feld") == "email" -> "email"
                else -> "geaendert"
            }
            j.put("geaendert", JSONObject().put("art", art).put("wer", fachkraft(it.optInt("fk"))?.optString("name").orEmpty())
                .put("am", jaDatum(it.optString("am"))))
        }
    return j
}

/** Die eigenen Kontakte (die eine eigene Familie betreuen) und alle Ämter mit ihren Kontakten. */
private fun Traegerserver.jugendamtListe(ich: JSONObject): JSONObject {
    val kontakte = liste("jugendamt_kontakte").sortedBy { it.optString("name") }.map { jaKontaktJson(it, ich) }
    return JSONObject().put("meine", JSONArray(kontakte.filter { it.optInt("meine") > 0 }))
        .put("aemter", JSONArray(liste("jugendamt_aemter").map { amt ->
            JSONObject().put("id", amt.optInt("id")).put("name", amt.optString("name"))
                .put("kontakte", JSONArray(kontakte.filter { it.optInt("amt_id") == amt.optInt("id") }))
        }))
}
