// Ersatzserver, Bereich Abwesenheiten (J18): die eigenen Abwesenheiten und Anträge.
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

internal fun Traegerserver.abwesenheitenWege() {
    weg("GET", "abwesenheiten") { a -> ok(abwesenheitsStand(ich(a).optInt("fk"))) }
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
                .put("gesund_moeglich", it.optString("grund") in setOf("krankheit", "kindkrank") && !von.isAfter(heute))
        }
    val antraege = liste("antraege").filter { it.optInt("fk") == fk }.sortedBy { it.optString("von") }.map {
        JSONObject().put("id", it.optInt("id")).put("von", it.optString("von")).put("bis", it.optString("bis"))
            .put("grund", grundWort(it.optString("grund"))).put("stand", it.optString("stand"))
            .put("kette", it.optString("kette")).put("art", it.optString("art", "anlegen"))
    }
    return JSONObject().put("abwesenheiten", JSONArray(abwesenheiten)).put("antraege", JSONArray(antraege))
}
