// Ersatzserver, Bereich Klienten (J15): die Familienliste (GET familien), eigene, einer Fachkraft oder alle;
// eine Familie (GET familien/ID); der Kasten für die Familien-App (GET me/kasten/ID) und das Verbinden
// eines Geräts der Familie per QR (me/pruefen, me/verbinden, me/stand/ID). Die Geräte stehen unter
// „me_geraete", die Anfragen unter „me_verbindungen"; zustimmen oder ablehnen tut die Familien-App
// (hier: meAntworten).
package de.evmenix.unterwegs.stubs

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun Traegerserver.familienWege() {
    // ?alle=1 alle Familien des Trägers (nur Leitung), ?fk=N die einer Fachkraft; sonst die eigenen
    // und, unter „vertretungen", die, die man gerade vertritt.
    weg("GET", "familien") { a ->
        val ich = ich(a)
        val alle = a.fragen["alle"] == "1"
        if (alle && !ich.optBoolean("leitung")) throw Abgelehnt(403, "nicht_erlaubt")
        val fuer = a.fragen["fk"]?.let { it.toIntOrNull()?.takeIf { fk -> fachkraft(fk) != null } ?: throw Abgelehnt(404, "nicht_da") }
            ?: ich.optInt("fk")
        val fremd = alle || fuer != ich.optInt("fk")
        val familien = liste("familien").filter { alle || it.optInt("fk") == fuer }
        val vertretungen = if (alle) emptyList() else liste("familien").filter { it.optJSONObject("vertretung")?.optInt("fk") == fuer }
        ok(
            JSONObject().put("alle_moeglich", ich.optBoolean("leitung")).put("alle", alle)
                .put("familien", JSONArray(familien.map { familieKarte(it, fremd) }))
                .put("vertretungen", JSONArray(vertretungen.map { familieKarte(it, true) })),
        )
    }

    // Die ganze Familie; eine fremde nur für die Leitung mit ?alle=1. Beim Umgang ohne Anschrift.
    weg("GET", "familien/{id}") { a ->
        val ich = ich(a)
        val f = familie(a.teil("id")) ?: throw Abgelehnt(404, "nicht_da")
        val fk = ich.optInt("fk")
        val meine = f.optInt("fk") == fk || f.optJSONObject("vertretung")?.optInt("fk") == fk
        if (!meine && !(a.fragen["alle"] == "1" && ich.optBoolean("leitung"))) throw Abgelehnt(403, "nicht_erlaubt")
        val k = familieKarte(f, true)
        if (f.optString("bereich_kurz") != "umg") k.put("anschrift", f.optString("anschrift"))
        val personen = f.optJSONArray("personen") ?: JSONArray()
        k.put("personen", JSONArray((0 until personen.length()).map { i ->
            val p = personen.getJSONObject(i)
            JSONObject().put("name", p.optString("name")).put("rolle", p.optString("rolle"))
                .put("telefon", p.opt("telefon")).put("erreichbar", p.opt("erreichbar"))
        }))
        ok(k)
    }

    // Der Kasten: verbunden, eine Anfrage wartet, oder der Code (mit QR-Link) für die Familien-App.
    weg("GET", "me/kasten/{id}") { a ->
        val f = akteVon(a.teil("id"), ich(a))
        val me = f.optJSONObject("me") ?: return@weg ok(JSONObject().put("zeigen", false))
        val anfragen = liste("me_verbindungen").filter { it.optString("familie") == f.optString("id") }
        val verbunden = anfragen.lastOrNull { it.optString("stand") == "verbunden" }
        val wartet = anfragen.lastOrNull { it.optString("stand") == "wartet" }
        val k = JSONObject().put("zeigen", true)
        when {
            verbunden != null -> k.put("zustand", "verbunden").put("verbunden", "Verbunden mit ${person(f, verbunden)}")
                .put("zeile", "seit ${verbunden.optString("am")}").put("kopf", me.optString("kopf")).put("schalter", me.optJSONArray("schalter"))
            wartet != null -> k.put("zustand", "wartet").put("satz", "Die Anfrage an ${person(f, wartet)} wartet auf Zustimmung.")
            else -> k.put("zustand", "code").put("code", me.optString("code")).put("qr", "evmenix-familie://fachkraft/" + me.optString("code"))
                .put("wort", "Code für die Familien-App")
                .put("bis", "Gültig bis " + LocalDate.parse(me.optString("bis")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .put("satz", "Die Familie gibt den Code in ihrer App ein oder scannt den QR-Code.")
        }
        ok(k)
    }

    // Wer im Gerät der Familie angemeldet ist, und wie gut es zu den Personen der Familie passt.
    weg("POST", "me/pruefen") { a ->
        val (f, geraet) = meGeraet(a)
        val personen = f.optJSONArray("personen") ?: JSONArray()
        ok(JSONObject().put("name", geraet.optString("name")).put("geburtsdatum", deutsch(geraet.optString("geburtsdatum")))
            .put("personen", JSONArray((0 until personen.length()).map { i ->
                val p = personen.getJSONObject(i)
                val (passt, hinweis) = passt(f, p, geraet)
                JSONObject().put("id", p.optInt("id")).put("name", p.optString("name"))
                    .put("geburtsdatum", deutsch(p.optString("geboren"))).put("passt", passt).put("hinweis", hinweis)
            })))
    }

    weg("POST", "me/verbinden") { a ->
        val (f, geraet) = meGeraet(a)
        val personen = f.optJSONArray("personen") ?: JSONArray()
        val p = (0 until personen.length()).map { personen.getJSONObject(it) }.firstOrNull { it.optInt("id") == a.inhalt.optInt("person") }
            ?: throw Abgelehnt(404, "nicht_da")
        if (passt(f, p, geraet).first == "nein") throw Abgelehnt(409, "passt_nicht")
        val id = liste("me_verbindungen").size + 1
        daten.getJSONArray("me_verbindungen").put(JSONObject().put("id", id).put("familie", f.optString("id"))
            .put("person", p.optInt("id")).put("zeichen", geraet.optString("zeichen")).put("fk", ich(a).optInt("fk")).put("stand", "wartet"))
        ok(JSONObject().put("ok", true).put("id", id))
    }

    weg("GET", "me/stand/{id}") { a ->
        val v = liste("me_verbindungen").firstOrNull { it.optString("id") == a.teil("id") && it.optInt("fk") == ich(a).optInt("fk") }
            ?: throw Abgelehnt(404, "nicht_da")
        ok(JSONObject().put("stand", v.optString("stand")))
    }
}

/** Was die Familien-App tut: die Anfrage [id] annehmen oder ablehnen (für Tests). */
fun Traegerserver.meAntworten(id: Int, ja: Boolean) {
    synchronized(this) {
        liste("me_verbindungen").first { it.optInt("id") == id }
            .put("stand", if (ja) "verbunden" else "abgelehnt").put("am", heute().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
    }
}

private fun deutsch(iso: String): String =
    runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(iso)

private fun person(f: JSONObject, v: JSONObject): String {
    val personen = f.optJSONArray("personen") ?: JSONArray()
    return (0 until personen.length()).map { personen.getJSONObject(it) }.firstOrNull { it.optInt("id") == v.optInt("person") }
        ?.optString("name").orEmpty()
}

/** Die Familie (nur Umgang, mit Familien-App) und das Gerät zum gescannten Zeichen. */
private fun Traegerserver.meGeraet(a: Anfrage): Pair<JSONObject, JSONObject> {
    val f = akteVon(a.inhalt.optString("familie"), ich(a))
    if (f.optString("bereich_kurz") != "umg") throw Abgelehnt(409, "nicht_umgang")
    if (!f.has("me")) throw Abgelehnt(409, "aus")
    val geraet = liste("me_geraete").firstOrNull { it.optString("zeichen") == a.inhalt.optString("zeichen") }
        ?: throw Abgelehnt(404, "zeichen")
    return f to geraet
}

/** ja: Name und Geburtsdatum gleich; name: nur der Name; offen: ohne Geburtsdatum in der Akte; nein: schon verbunden. */
private fun Traegerserver.passt(f: JSONObject, p: JSONObject, geraet: JSONObject): Pair<String, String> {
    val schon = liste("me_verbindungen").any {
        it.optString("familie") == f.optString("id") && it.optInt("person") == p.optInt("id") && it.optString("stand") == "verbunden" &&
            it.optString("zeichen") != geraet.optString("zeichen")
    }
    return when {
        schon -> "nein" to "ist schon mit einem anderen Gerät verbunden"
        !p.optString("name").equals(geraet.optString("name"), ignoreCase = true) -> "nicht" to ""
        p.optString("geboren").isEmpty() -> "offen" to ""
        p.optString("geboren") == geraet.optString("geburtsdatum") -> "ja" to ""
        else -> "name" to "in der Akte geboren am ${deutsch(p.optString("geboren"))}"
    }
}

internal fun Traegerserver.familie(id: String): JSONObject? = liste("familien").firstOrNull { it.optString("id") == id }

/**
 * Eine Familie, wie die App sie in der Liste liest: Kinder mit Alter, der nächste Termin, Marken
 * (dazu „Dokumentation fehlt", solange ein Termin undokumentiert ist), die Vertretung und, mit
 * [mitFachkraft], wer zuständig ist.
 */
internal fun Traegerserver.familieKarte(f: JSONObject, mitFachkraft: Boolean): JSONObject {
    val heute = heute()
    val id = f.optString("id")
    val personen = f.optJSONArray("personen") ?: JSONArray()
    val kinder = (0 until personen.length()).mapNotNull { personen.optJSONObject(it) }
        .filter { it.optString("rolle") == "Kind" }
        .joinToString(", ") { p ->
            val vorname = p.optString("name").substringBefore(' ')
            p.optString("geboren").ifEmpty { null }?.let { "$vorname (${Period.between(LocalDate.parse(it), heute).years})" } ?: vorname
        }
    val termine = liste("termine").filter { it.optString("familie") == id }
    val naechster = termine.filter { !LocalDate.parse(it.optString("tag")).isBefore(heute) && it.optString("stand") == "geplant" }
        .minByOrNull { it.optString("tag") + it.optString("von") }
        ?.let { LocalDate.parse(it.optString("tag")).format(DateTimeFormatter.ofPattern("EE, dd.MM.", Locale.GERMANY)) + " " + it.optString("von") }
    val marken = JSONArray(f.optJSONArray("marken")?.toString() ?: "[]")
    if (termine.any { dokuFehlt(it) }) marken.put(JSONObject().put("text", "Dokumentation fehlt").put("ton", "grau"))
    val k = JSONObject().put("id", id).put("name", f.optString("name")).put("bereich", f.optString("bereich"))
        .put("bereich_kurz", f.optString("bereich_kurz")).put("kinder", kinder).put("termin", naechster)
        .put("marken", marken)
    if (mitFachkraft) k.put("fachkraft", fachkraft(f.optInt("fk"))?.optString("name"))
    f.optJSONObject("vertretung")?.let { v ->
        val bis = LocalDate.parse(v.optString("bis"))
        val stand = if (bis.isBefore(heute)) "beendet" else "laeuft"
        val wer = fachkraft(f.optInt("fk"))?.optString("name")
        k.put("vertretung", JSONObject().put("stand", stand)
            .put("text", "Vertretung für $wer bis ${bis.format(DateTimeFormatter.ofPattern("dd.MM."))}"))
    }
    return k
}
