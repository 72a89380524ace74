// Ersatzserver, Bereich Abwesenheiten (J18): die eigenen Abwesenheiten und Anträge; krank melden,
// gesund melden, Abwesenheit beantragen.
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Die Gründe, wie die App sie schickt, und ihr Wort. */
private val GRUENDE = mapOf(
    "krankheit" to "Krankheit",
    "kindkrank" to "Kind krank",
    "urlaub" to "Urlaub",
    "sonderurlaub" to "Sonderurlaub",
    "fortbildung" to "Fortbildung",
)

internal fun grundWort(grund: String): String = GRUENDE[grund] ?: grund

private val KRANK = setOf("krankheit", "kindkrank")

private const val DATUM_FALSCH = "Bitte gib die Tage als Datum an, etwa 2026-03-14."
private const val BIS_VOR_VON = "„Bis“ liegt vor „Von“."

private fun datum(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

/** Die Antwort auf eine Meldung: angenommen mit dem neuen Stand, oder abgelehnt mit dem Grund. */
private fun angenommen(meldung: String, stand: JSONObject) = ok(JSONObject().put("ok", true).put("meldung", meldung).put("stand", stand))
private fun abgelehnt(meldung: String) = ok(JSONObject().put("ok", false).put("meldung", meldung))

/** Hängt [o] mit der nächsten freien id an die Liste [name] an. */
private fun Traegerserver.anhaengen(name: String, o: JSONObject) {
    val a = daten.optJSONArray(name) ?: JSONArray().also { daten.put(name, it) }
    a.put(o.put("id", (liste(name).maxOfOrNull { it.optInt("id") } ?: 0) + 1))
}

internal fun Traegerserver.abwesenheitenWege() {
    weg("GET", "abwesenheiten") { a -> ok(abwesenheitsStand(ich(a).optInt("fk"))) }

    // Krank ab „von" (leer: heute) bis „bis" (leer: offen, bis zur Gesundmeldung).
    weg("POST", "abwesenheiten/krank") { a ->
        val fk = ich(a).optInt("fk")
        val grund = a.inhalt.optString("grund").ifEmpty { "krankheit" }
        if (grund !in KRANK) return@weg abgelehnt("Krank melden geht nur für Krankheit oder ein krankes Kind.")
        val von = a.inhalt.optString("von").let { if (it.isBlank()) heute() else datum(it) } ?: return@weg abgelehnt(DATUM_FALSCH)
        val bisText = a.inhalt.optString("bis")
        val bis = if (bisText.isBlank()) null else datum(bisText) ?: return@weg abgelehnt(DATUM_FALSCH)
        if (bis != null && bis.isBefore(von)) return@weg abgelehnt(BIS_VOR_VON)
        anhaengen("abwesenheiten", JSONObject().put("fk", fk).put("grund", grund).put("von", von.toString()).put("bis", bis?.toString() ?: ""))
        angenommen("Deine Krankmeldung ist eingetragen. Gute Besserung!", abwesenheitsStand(fk))
    }

    // Wieder gesund: die Krankmeldung endet gestern; begann sie erst heute, fällt sie weg.
    weg("POST", "abwesenheiten/{id}/gesund") { a ->
        val fk = ich(a).optInt("fk")
        val id = a.teil("id").toIntOrNull()
        val abw = liste("abwesenheiten").firstOrNull { it.optInt("id") == id && it.optInt("fk") == fk } ?: throw Abgelehnt(404, "nicht_da")
        val von = LocalDate.parse(abw.optString("von"))
        val gestern = heute().minusDays(1)
        if (abw.optString("grund") !in KRANK || von.isAfter(heute())) return@weg abgelehnt("Das ist keine laufende Krankmeldung.")
        if (gestern.isBefore(von)) {
            val alle = daten.getJSONArray("abwesenheiten")
            alle.remove((0 until alle.length()).first { alle.optJSONObject(it) === abw })
        } else {
            abw.put("bis", gestern.toString())
        }
        angenommen("Schön, dass du wieder gesund bist.", abwesenheitsStand(fk))
    }

    // Urlaub, Sonderurlaub oder Fortbildung beantragen; die Leitung entscheidet.
    weg("POST", "abwesenheiten/antrag") { a ->
        val fk = ich(a).optInt("fk")
        val grund = a.inhalt.optString("grund")
        if (grund !in GRUENDE || grund in KRANK) return@weg abgelehnt("Beantragen lassen sich Urlaub, Sonderurlaub und Fortbildung.")
        val von = datum(a.inhalt.optString("von")) ?: return@weg abgelehnt(DATUM_FALSCH)
        val bis = datum(a.inhalt.optString("bis")) ?: return@weg abgelehnt(DATUM_FALSCH)
        if (bis.isBefore(von)) return@weg abgelehnt(BIS_VOR_VON)
        if (von.isBefore(heute())) return@weg abgelehnt("Beantragen lassen sich nur kommende Tage.")
        val leitung = liste("fachkraefte").firstOrNull { it.optBoolean("leitung") }?.optString("name")
        anhaengen(
            "antraege",
            JSONObject().put("fk", fk).put("grund", grund).put("von", von.toString()).put("bis", bis.toString())
                .put("stand", "offen").put("kette", "Leitung: $leitung").put("art", "anlegen")
                .put("begruendung", a.inhalt.optString("begruendung")),
        )
        angenommen("Dein Antrag ist eingereicht; die Leitung entscheidet.", abwesenheitsStand(fk))
    }
}

/** Die Abwesenheit von [fk] am Tag [d], oder null; ein leeres „bis" läuft offen weiter. */
internal fun Traegerserver.abwesenheitAm(fk: Int, d: LocalDate): JSONObject? =
    liste("abwesenheiten").firstOrNull {
        it.optInt("fk") == fk && !LocalDate.parse(it.optString("von")).isAfter(d) &&
            it.optString("bis").let { bis -> bis.isEmpty() || !LocalDate.parse(bis).isBefore(d) }
    }

/**
 * Was GET abwesenheiten zeigt: laufende und kommende Abwesenheiten und alle Anträge von [fk].
 * Eine laufende Krankmeldung kann gesund gemeldet werden.
 */
internal fun Traegerserver.abwesenheitsStand(fk: Int): JSONObject {
    val heute = heute()
    val abwesenheiten = liste("abwesenheiten")
        .filter { it.optInt("fk") == fk && it.optString("bis").let { bis -> bis.isEmpty() || !LocalDate.parse(bis).isBefore(heute) } }
        .sortedBy { it.optString("von") }
        .map {
            val von = LocalDate.parse(it.optString("von"))
            val bis = it.optString("bis")
            val dauer = if (bis.isEmpty()) {
                ChronoUnit.DAYS.between(von, heute).let { n -> if (n <= 0) "seit heute" else "seit $n ${if (n == 1L) "Tag" else "Tagen"}" }
            } else {
                (ChronoUnit.DAYS.between(von, LocalDate.parse(bis)) + 1).let { n -> "$n ${if (n == 1L) "Tag" else "Tage"}" }
            }
            JSONObject().put("id", it.optInt("id")).put("von", von.toString()).put("bis", bis)
                .put("grund", grundWort(it.optString("grund"))).put("dauer", dauer)
                .put("gesund_moeglich", it.optString("grund") in KRANK && !von.isAfter(heute))
        }
    val antraege = liste("antraege").filter { it.optInt("fk") == fk }.sortedBy { it.optString("von") }.map {
        JSONObject().put("id", it.optInt("id")).put("von", it.optString("von")).put("bis", it.optString("bis"))
            .put("grund", grundWort(it.optString("grund"))).put("stand", it.optString("stand"))
            .put("kette", it.optString("kette")).put("art", it.optString("art", "anlegen"))
    }
    return JSONObject().put("abwesenheiten", JSONArray(abwesenheiten)).put("antraege", JSONArray(antraege))
}
