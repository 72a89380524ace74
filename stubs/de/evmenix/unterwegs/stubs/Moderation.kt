// Ersatzserver, Bereich Moderation (J28): der Zugang mit dem Schlüssel aus dem Moderator-Link
// (als Bearer), die Liste der Fälle dieses Zugangs (Anfragen, laufende und wartende Paare, bald
// endende Fristen, beendete), ein Paar mit seinem Verlauf, Schreiben an beide Eltern, die Antwort
// auf eine Anfrage und das Beenden.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private val BERLIN = ZoneId.of("Europe/Berlin")

/** Eine Frist, die in höchstens so vielen Tagen endet, läuft aus. */
private const val AUSLAUF_TAGE = 7

private fun satz(ok: Boolean, satz: String) = ok(JSONObject().put("ok", ok).put("satz", satz))

internal fun Traegerserver.moderationWege() {
    weg("GET", "moderation") { a -> ok(modListe(zugang(a))) }

    weg("GET", "moderation/{fall}") { a ->
        val z = zugang(a)
        ok(paar(z, fall(a, z, "laeuft", "wartet")))
    }

    weg("POST", "moderation/{fall}/schreiben") { a ->
        val z = zugang(a)
        val f = fall(a, z, "laeuft", "wartet")
        val text = a.inhalt.optString("text").trim()
        val grund = a.inhalt.optString("grund").trim()
        if (text.isEmpty()) return@weg satz(false, "Die Nachricht ist leer.")
        if (!f.optBoolean("kernzeit", true) && grund.isEmpty()) {
            return@weg satz(false, "Außerhalb der Kernzeit braucht die Nachricht einen Grund.")
        }
        val jetzt = OffsetDateTime.now(BERLIN)
        val verlauf = f.optJSONArray("verlauf") ?: JSONArray().also { f.put("verlauf", it) }
        val id = (0 until verlauf.length()).maxOfOrNull { verlauf.getJSONObject(it).optInt("id") } ?: 0
        verlauf.put(
            JSONObject().put("id", id + 1).put("wer", z.optString("name")).put("text", text).put("grund", grund)
                .put("tag", jetzt.toLocalDate().toString()).put("um", jetzt.toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString()),
        )
        satz(true, "Nachricht an beide Eltern verschickt.")
    }

    // Zusagen: das Paar wartet, bis die Eltern dazukommen; absagen: der Fall verschwindet.
    weg("POST", "moderation/{fall}/antwort") { a ->
        val f = fall(a, zugang(a), "anfrage")
        if (a.inhalt.optBoolean("ja")) f.put("stand", "wartet").put("von", heute().toString()) else f.put("stand", "abgesagt")
        ok()
    }

    weg("POST", "moderation/{fall}/beenden") { a ->
        fall(a, zugang(a), "laeuft", "wartet").put("stand", "beendet").put("am", heute().toString())
        ok()
    }
}

/** Der Zugang zum Schlüssel der Anfrage; ohne gültigen Schlüssel „abgemeldet". */
private fun Traegerserver.zugang(a: Anfrage): JSONObject =
    liste("moderation_zugaenge").firstOrNull { a.schluessel != null && it.optString("schluessel") == a.schluessel }
        ?: throw Abgelehnt(401, "abgemeldet")

/** Der Fall der Anfrage, wenn er zum Zugang gehört und in einem der [staende] ist; sonst „nicht_da". */
private fun Traegerserver.fall(a: Anfrage, z: JSONObject, vararg staende: String): JSONObject {
    val nr = a.teil("fall").toIntOrNull()
    return faelle(z).firstOrNull { it.optInt("fall") == nr && it.optString("stand") in staende }
        ?: throw Abgelehnt(404, "nicht_da")
}

private fun Traegerserver.faelle(z: JSONObject) =
    liste("moderation_faelle").filter { it.optString("zugang") == z.optString("id") }

/** Die Eltern des Falls aus seiner Familie: Mutter und Vater. */
private fun Traegerserver.eltern(f: JSONObject): String {
    val personen = familie(f.optString("familie"))?.optJSONArray("personen") ?: JSONArray()
    return (0 until personen.length()).map { personen.getJSONObject(it) }
        .filter { it.optString("rolle") in setOf("Mutter", "Vater") }
        .joinToString(" und ") { it.optString("name") }
}

/** Ein Tag als Zeitpunkt (Tagesbeginn in Berlin), wie die App ihn liest. */
private fun zeitpunkt(tag: String): String = LocalDate.parse(tag).atStartOfDay(BERLIN).toOffsetDateTime().toString()

/** Tage bis zum Fristende, wenn es bald ist; sonst null. */
private fun Traegerserver.rest(f: JSONObject): Int? = f.optString("bis").takeIf { it.isNotEmpty() }
    ?.let { ChronoUnit.DAYS.between(heute(), LocalDate.parse(it)).toInt() }
    ?.takeIf { it <= AUSLAUF_TAGE }

private fun Traegerserver.modListe(z: JSONObject): JSONObject {
    val alle = faelle(z)
    // Die Zeilen eines Stands, mit [quelle] des Falls als Zeitpunkt unter [feld].
    fun zeilen(stand: String, feld: String, quelle: String) = JSONArray(
        alle.filter { it.optString("stand") == stand }.map {
            JSONObject().put("fall", it.optInt("fall")).put("eltern", eltern(it)).put(feld, zeitpunkt(it.optString(quelle)))
        },
    )
    return JSONObject().put("name", z.optString("name"))
        .put("paare", zeilen("laeuft", "seit", "von"))
        .put("wartend", zeilen("wartet", "seit", "von"))
        .put("anfragen", zeilen("anfrage", "bis", "bis"))
        .put("beendet", zeilen("beendet", "am", "am"))
        .put(
            "auslaufend",
            JSONArray(
                alle.filter { it.optString("stand") == "laeuft" && rest(it) != null }.map {
                    JSONObject().put("fall", it.optInt("fall")).put("eltern", eltern(it)).put("rest", rest(it))
                        .put("am", zeitpunkt(it.optString("bis")))
                },
            ),
        )
}

/** Ein Paar mit Verlauf; zurückgehaltene Nachrichten ohne Text, eigene als „ich". */
private fun Traegerserver.paar(z: JSONObject, f: JSONObject): JSONObject {
    val verlauf = f.optJSONArray("verlauf") ?: JSONArray()
    val eintraege = (0 until verlauf.length()).map { verlauf.getJSONObject(it) }.map {
        val zurueck = it.optBoolean("zurueckgehalten")
        JSONObject().put("id", it.optInt("id")).put("wer", it.optString("wer"))
            .put("ich", it.optString("wer") == z.optString("name")).put("zurueckgehalten", zurueck)
            .put("text", if (zurueck) "" else it.optString("text")).put("datei", if (zurueck) "" else it.optString("datei"))
            .put("am", LocalDate.parse(it.optString("tag")).atTime(LocalTime.parse(it.optString("um"))).atZone(BERLIN).toOffsetDateTime().toString())
    }
    return JSONObject().put("fall", f.optInt("fall")).put("eltern", eltern(f)).put("seit", zeitpunkt(f.optString("von")))
        .put("kernzeit", f.optBoolean("kernzeit", true)).put("verlauf", JSONArray(eintraege)).put("rest", rest(f) ?: JSONObject.NULL)
}
