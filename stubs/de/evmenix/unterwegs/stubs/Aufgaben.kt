// Ersatzserver, Bereich Aufgaben (J16): die eigenen offenen Aufgaben, eine ganz mit Verlauf, ihr Stand
// (erledigt, offen, in Arbeit), Rückmeldungen und neue Notizen, die als Aufgabe angelegt werden.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Der Satz im Verlauf und in der Antwort zu jedem Stand, den die App setzen kann. */
private val STAENDE = mapOf(
    "erledigt" to "Aufgabe erledigt.",
    "offen" to "Aufgabe ist wieder offen.",
    "arbeit" to "Aufgabe ist in Arbeit.",
)

private fun angenommen(meldung: String, stand: JSONObject) = ok(JSONObject().put("ok", true).put("meldung", meldung).put("stand", stand))
private fun abgelehnt(meldung: String) = ok(JSONObject().put("ok", false).put("meldung", meldung))

internal fun Traegerserver.aufgabenWege() {
    weg("GET", "aufgaben") { a -> ok(aufgabenStand(ich(a))) }

    weg("GET", "aufgaben/{id}") { a -> ok(aufgabeGanz(meineAufgabe(a))) }

    weg("POST", "aufgaben/{id}/stand") { a ->
        val ich = ich(a)
        val t = meineAufgabe(a)
        val stand = a.inhalt.optString("stand")
        val satz = STAENDE[stand] ?: return@weg abgelehnt("Diesen Stand gibt es nicht.")
        // Eine Aufgabe hinter einem Riegel bleibt, wie sie ist.
        if (t.optString("riegel").isNotEmpty()) return@weg abgelehnt(t.optString("riegel"))
        t.put("stand", stand)
        verlauf(t, satz, ich)
        angenommen(satz, aufgabenStand(ich))
    }

    weg("POST", "aufgaben/{id}/rueckmeldung") { a ->
        val ich = ich(a)
        val t = meineAufgabe(a)
        val text = a.inhalt.optString("text").trim()
        if (text.isEmpty()) return@weg abgelehnt("Die Rückmeldung ist leer.")
        verlauf(t, text, ich)
        angenommen("Rückmeldung gespeichert.", aufgabeGanz(t))
    }

    // Eine Notiz wird zur eigenen Aufgabe.
    weg("POST", "aufgaben") { a ->
        val ich = ich(a)
        val titel = a.inhalt.optString("titel").trim()
        if (titel.isEmpty()) return@weg abgelehnt("Bitte gib einen Betreff an.")
        val alle = daten.optJSONArray("aufgaben") ?: JSONArray().also { daten.put("aufgaben", it) }
        alle.put(
            JSONObject().put("id", (liste("aufgaben").maxOfOrNull { it.optInt("id") } ?: 0) + 1)
                .put("fk", ich.optInt("fk")).put("von", ich.optInt("fk")).put("herkunft", "Notiz")
                .put("titel", titel).put("text", a.inhalt.optString("text").trim()).put("stand", "offen"),
        )
        angenommen("Notiz gespeichert.", aufgabenStand(ich))
    }
}

/** Die Aufgabe der Anfrage, wenn sie der Fachkraft gehört; sonst „nicht_da". */
private fun Traegerserver.meineAufgabe(a: Anfrage): JSONObject {
    val fk = ich(a).optInt("fk")
    val id = a.teil("id").toIntOrNull()
    return liste("aufgaben").firstOrNull { it.optInt("id") == id && it.optInt("fk") == fk } ?: throw Abgelehnt(404, "nicht_da")
}

private fun Traegerserver.verlauf(t: JSONObject, text: String, ich: JSONObject) {
    val v = t.optJSONArray("verlauf") ?: JSONArray().also { t.put("verlauf", it) }
    v.put(
        JSONObject().put("text", text).put("wer", ich.optString("name"))
            .put("am", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()),
    )
}

/** Was GET aufgaben zeigt: die nicht erledigten Aufgaben von [ich], fällige zuerst. */
private fun Traegerserver.aufgabenStand(ich: JSONObject): JSONObject {
    val heute = heute()
    val offen = liste("aufgaben").filter { it.optInt("fk") == ich.optInt("fk") && it.optString("stand") != "erledigt" }
        .sortedWith(compareBy({ it.optString("faellig").ifEmpty { "9999" } }, { it.optInt("id") }))
    return JSONObject().put("aufgaben", JSONArray(offen.map { t ->
        val faellig = t.optString("faellig").ifEmpty { null }
        JSONObject().put("id", t.optInt("id")).put("titel", t.optString("titel")).put("herkunft", t.optString("herkunft"))
            .put("stand", t.optString("stand")).put("faellig", faellig)
            .put("ueberfaellig", faellig != null && LocalDate.parse(faellig).isBefore(heute))
            .put("dringend", t.optBoolean("dringend")).put("von", fachkraft(t.optInt("von"))?.optString("name") ?: "")
            .put("team", t.optBoolean("team")).put("riegel", t.optString("riegel"))
    }))
}

private fun Traegerserver.aufgabeGanz(t: JSONObject): JSONObject {
    val von = fachkraft(t.optInt("von"))
    return JSONObject().put("id", t.optInt("id")).put("titel", t.optString("titel")).put("text", t.optString("text"))
        .put("von_name", von?.optString("name") ?: "").put("von_telefon", von?.optString("telefon") ?: "")
        .put("verlauf", t.optJSONArray("verlauf") ?: JSONArray())
}
