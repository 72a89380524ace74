// Ersatzserver, Bereich Abrechnung (J19): die Stundenabrechnung (GET abrechnung) mit dem laufenden
// Monat aus den Terminen und den vergangenen Monaten, die Monatsabrechnung (GET abrechnung/monat)
// und was man mit ihr tut: bestätigen, Rückfrage stellen, als Leitung freigeben.
package de.evmenix.unterwegs.stubs

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val DE = Locale.GERMANY

internal fun Traegerserver.abrechnungWege() {
    weg("GET", "abrechnung") { a ->
        val ich = ich(a)
        val fk = wessenAbrechnung(a, ich)
        val monate = liste("monatsabrechnungen").filter { it.optInt("fk") == fk }.sortedByDescending { it.optString("monat") }
        ok(
            kopf(ich).put("laufend", laufend(fk))
                .put("monate", JSONArray(monate.map { monatZeile(it, ich) })),
        )
    }
    // ?id=N ein Monat, sonst der jüngste; ?fk=N der einer Fachkraft (nur Leitung).
    weg("GET", "abrechnung/monat") { a ->
        val ich = ich(a)
        val fk = wessenAbrechnung(a, ich)
        val id = a.fragen["id"]?.toIntOrNull() ?: 0
        val monate = liste("monatsabrechnungen").filter { it.optInt("fk") == fk }
        val m = if (id > 0) monate.firstOrNull { it.optInt("id") == id } else monate.maxByOrNull { it.optString("monat") }
        ok(kopf(ich).put("monat", m?.let { monatBlatt(it, ich) } ?: JSONObject.NULL))
    }
    weg("POST", "abrechnung/{id}/bestaetigen") { a ->
        val ich = ich(a)
        val m = monatZurHand(a, ich)
        val blatt = monatBlatt(m, ich)
        when {
            !blatt.optBoolean("darf_bestaetigen") -> antwort(false, "Diese Abrechnung kannst du gerade nicht bestätigen.", blatt)
            a.inhalt.optString("stand") != blatt.optString("zahlen_stand") ->
                antwort(false, "Die Zahlen haben sich inzwischen geändert. Bitte prüf sie noch einmal.", blatt)
            else -> {
                m.put("stand", "bestaetigt").put("vermerk", "Bestätigt am ${datum(heute())}")
                antwort(true, "Danke! ${blatt.optString("name")} ist bestätigt.", monatBlatt(m, ich))
            }
        }
    }
    weg("POST", "abrechnung/{id}/freigeben") { a ->
        val ich = ich(a)
        val m = monatZurHand(a, ich)
        val blatt = monatBlatt(m, ich)
        val grund = a.inhalt.optString("grund").trim()
        val wer = fachkraft(m.optInt("fk"))?.optString("name").orEmpty()
        when {
            !blatt.optBoolean("darf_freigeben") -> antwort(false, "Diese Abrechnung kannst du nicht freigeben.", blatt)
            grund.length < 12 -> antwort(false, "Bitte begründe die Freigabe.", blatt)
            a.inhalt.optString("stand") != blatt.optString("zahlen_stand") ->
                antwort(false, "Die Zahlen haben sich inzwischen geändert. Bitte prüf sie noch einmal.", blatt)
            else -> {
                m.put("stand", "bestaetigt").put("vermerk", "Freigegeben von ${ich.optString("name")}: $grund")
                antwort(true, "Die Abrechnung von $wer ist freigegeben.", monatBlatt(m, ich))
            }
        }
    }
    weg("POST", "abrechnung/{id}/rueckfrage") { a ->
        val ich = ich(a)
        val m = monatZurHand(a, ich)
        val blatt = monatBlatt(m, ich)
        val text = a.inhalt.optString("text").trim()
        when {
            !blatt.optBoolean("darf_rueckfrage") -> antwort(false, "Zu dieser Abrechnung kannst du keine Rückfrage stellen.", blatt)
            text.isEmpty() -> antwort(false, "Bitte schreib deine Frage.", blatt)
            else -> {
                val zu = a.inhalt.optString("bezug_text")
                val frage = JSONObject().put("angelegt_von", ich.optString("name")).put("angelegt_am", heute().toString())
                    .put("text", if (zu.isBlank()) text else "$zu: $text").put("antwort", "")
                if (!m.has("rueckfragen")) m.put("rueckfragen", JSONArray())
                m.getJSONArray("rueckfragen").put(frage)
                antwort(true, "Deine Rückfrage ist bei der Leitung.", monatBlatt(m, ich))
            }
        }
    }
}

private fun antwort(ok: Boolean, meldung: String, stand: JSONObject) =
    ok(JSONObject().put("ok", ok).put("meldung", meldung).put("stand", stand))

private fun Traegerserver.kopf(ich: JSONObject): JSONObject =
    JSONObject().put("leitung", ich.optBoolean("leitung")).put("fremd_aus", traeger.optBoolean("fremd_aus"))

/** Wessen Abrechnung: ?fk=N sieht nur die Leitung, sonst die eigene. */
private fun Traegerserver.wessenAbrechnung(a: Anfrage, ich: JSONObject): Int {
    val fk = a.fragen["fk"]?.toIntOrNull() ?: return ich.optInt("fk")
    if (fk != ich.optInt("fk") && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
    return fachkraft(fk)?.optInt("fk") ?: throw Abgelehnt(404, "nicht_da")
}

/** Der Monat zum Pfad; fremde nur für die Leitung. */
private fun Traegerserver.monatZurHand(a: Anfrage, ich: JSONObject): JSONObject {
    val m = liste("monatsabrechnungen").firstOrNull { it.optInt("id") == a.teil("id").toIntOrNull() } ?: throw Abgelehnt(404, "nicht_da")
    if (m.optInt("fk") != ich.optInt("fk") && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
    return m
}

private fun datum(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", DE))

private fun monatsName(m: YearMonth) = m.month.getDisplayName(TextStyle.FULL_STANDALONE, DE) + " " + m.year

/** Stunden mit Dezimalkomma: 44.5 → "44,5". */
private fun std(h: Double) = String.format(DE, "%.1f", h)

private fun zahl(wort: String, h: Double, ton: String = "") = JSONObject().put("wort", wort).put("wert", std(h)).put("ton", ton)

/** Familien und Umgänge mit ihren Stunden: [stunden] je Familien-Id. */
private fun Traegerserver.quellen(stunden: Map<String, Double>): Pair<JSONArray, JSONArray> {
    val familien = JSONArray()
    val umgaenge = JSONArray()
    for ((id, h) in stunden) {
        val f = familie(id) ?: continue
        val umgang = f.optString("bereich_kurz") == "umg"
        val zeile = JSONObject().put("name", f.optString("name")).put("unter", f.optString("bereich"))
            .put("wert", std(h) + " Std.").put("art", if (umgang) "umgang" else "familie")
            .put("bezug_id", id.filter { it.isDigit() }.toIntOrNull() ?: 0)
            .put("acht_a", objekte(f.optJSONArray("marken")).any { it.optString("text") == "§ 8a" })
        (if (umgang) umgaenge else familien).put(zeile)
    }
    return familien to umgaenge
}

private fun objekte(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

/** Die Abwesenheiten von [fk], die in den Monat [m] fallen. */
private fun Traegerserver.abwesendIm(fk: Int, m: YearMonth): JSONArray {
    val name = fachkraft(fk)?.optString("name").orEmpty()
    return JSONArray(
        liste("abwesenheiten").filter {
            it.optInt("fk") == fk && !LocalDate.parse(it.optString("von")).isAfter(m.atEndOfMonth()) &&
                it.optString("bis").let { bis -> bis.isEmpty() || !LocalDate.parse(bis).isBefore(m.atDay(1)) }
        }.map {
            JSONObject().put("name", name).put("grund", grundWort(it.optString("grund")))
                .put("von", datum(LocalDate.parse(it.optString("von"))))
                .put("bis", it.optString("bis").let { bis -> if (bis.isEmpty()) "offen" else datum(LocalDate.parse(bis)) })
        },
    )
}

/** Der laufende Monat von [fk]: die Stunden der bis heute gehaltenen Termine, je Familie. */
private fun Traegerserver.laufend(fk: Int): JSONObject {
    val heute = heute()
    val monat = YearMonth.from(heute)
    val stunden = linkedMapOf<String, Double>()
    liste("termine").filter {
        wahrnehmend(it) == fk && it.optString("familie").isNotEmpty() && it.optString("stand") != "ausgefallen" &&
            LocalDate.parse(it.optString("tag")).let { d -> YearMonth.from(d) == monat && !d.isAfter(heute) }
    }.forEach {
        val dauer = Duration.between(LocalTime.parse(it.optString("von")), LocalTime.parse(it.optString("bis"))).toMinutes() / 60.0
        stunden.merge(it.optString("familie"), dauer, Double::plus)
    }
    val fls = stunden.values.sum()
    val (familien, umgaenge) = quellen(stunden)
    return JSONObject().put("name", monatsName(monat)).put("laeuft", true)
        .put("stand", JSONObject().put("wort", "läuft").put("ton", ""))
        .put("heute", "Stand ${datum(heute)}")
        .put("zahlen", JSONArray().put(zahl("Fachleistungsstunden bisher", fls)))
        .put("satz", "Abgerechnet wird nach dem Monatsende; bis dahin kommen noch Stunden hinzu.")
        .put("familien", familien).put("umgaenge", umgaenge).put("abwesenheiten", abwesendIm(fk, monat))
}

private fun gesamt(m: JSONObject): Double =
    objekte(m.optJSONArray("stunden")).sumOf { it.optDouble("stunden") } + m.optDouble("fahrt", 0.0)

private fun frageOffen(m: JSONObject) = objekte(m.optJSONArray("rueckfragen")).any { it.optString("antwort").isBlank() }

/** Wort und Ton des Stands, wie [ich] ihn sieht. */
private fun standVon(m: JSONObject, eigen: Boolean): JSONObject {
    val (wort, ton) = when {
        frageOffen(m) -> "Rückfrage offen" to "frage"
        m.optString("stand") == "offen" -> (if (eigen) "wartet auf deine Bestätigung" else "wartet auf Bestätigung") to "wartet"
        m.optString("stand") == "bestaetigt" -> "bestätigt" to "fest"
        else -> "abgerechnet" to "fest"
    }
    return JSONObject().put("wort", wort).put("ton", ton)
}

/** Ein vergangener Monat in der Liste der Stundenabrechnung. */
private fun monatZeile(m: JSONObject, ich: JSONObject): JSONObject {
    val monat = YearMonth.parse(m.optString("monat"))
    return JSONObject().put("id", m.optInt("id")).put("name", monatsName(monat))
        .put("unter", m.optString("vermerk").ifEmpty { if (m.optString("stand") == "offen") "Frist bis ${datum(frist(monat))}" else "" })
        .put("stand", standVon(m, m.optInt("fk") == ich.optInt("fk")))
        .put("auszahlung", std(gesamt(m)) + " Std.")
}

/** Bestätigen lässt sich bis zum 10. des Folgemonats. */
private fun frist(monat: YearMonth): LocalDate = monat.plusMonths(1).atDay(10)

/** Die Monatsabrechnung, wie [ich] sie sieht: Zahlen, Herkunft, Rückfragen und was erlaubt ist. */
private fun Traegerserver.monatBlatt(m: JSONObject, ich: JSONObject): JSONObject {
    val monat = YearMonth.parse(m.optString("monat"))
    val eigen = m.optInt("fk") == ich.optInt("fk")
    val offen = m.optString("stand") == "offen"
    val stunden = linkedMapOf<String, Double>()
    objekte(m.optJSONArray("stunden")).forEach { stunden[it.optString("familie")] = it.optDouble("stunden") }
    val fls = stunden.values.sum()
    val fahrt = m.optDouble("fahrt", 0.0)
    val saldo = fls + fahrt - m.optDouble("soll", 0.0)
    val zahlen = JSONArray().put(zahl("Fachleistungsstunden", fls)).put(zahl("Fahrtzeit", fahrt))
        .put(zahl("Saldo zum Soll", saldo, if (saldo >= 0) "plus" else "minus"))
    val (familien, umgaenge) = quellen(stunden)
    val blatt = JSONObject().put("id", m.optInt("id")).put("name", monatsName(monat)).put("laeuft", false)
        .put("stand", standVon(m, eigen))
        .put("gross", JSONObject().put("wort", "Stunden gesamt").put("wert", std(fls + fahrt)))
        .put("zahlen", zahlen)
        // Bestätigt wird genau der Stand der Zahlen, den die App zeigt.
        .put("zahlen_stand", "z" + zahlen.toString().hashCode().toUInt())
        .put("offen", offen)
        .put("darf_bestaetigen", eigen && offen && !frageOffen(m))
        .put("darf_freigeben", !eigen && offen && ich.optBoolean("leitung"))
        .put("darf_rueckfrage", eigen && m.optString("stand") in setOf("offen", "bestaetigt"))
        .put("familien", familien).put("umgaenge", umgaenge)
        .put("abwesenheiten", abwesendIm(m.optInt("fk"), monat))
        .put("rueckfragen", m.optJSONArray("rueckfragen") ?: JSONArray())
    if (m.optString("vermerk").isNotEmpty()) blatt.put("vermerk", m.optString("vermerk"))
    if (offen) {
        val bis = frist(monat)
        val rest = ChronoUnit.DAYS.between(heute(), bis)
        blatt.put("frist", JSONObject().put("am", datum(bis)).put("abgelaufen", rest < 0)
            .put("rest", if (rest < 0) "abgelaufen" else "noch $rest Tage"))
        if (eigen && frageOffen(m)) blatt.put("gesperrt", "Bestätigen geht erst, wenn deine Rückfrage beantwortet ist.")
    }
    return blatt
}
