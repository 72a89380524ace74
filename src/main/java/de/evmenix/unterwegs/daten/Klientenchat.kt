/*
 * Turns JSON objects from the server into the app's chat data objects: client conversation lists,
 * single-client threads, family threads and the cards with their threads for ME_PERSON. Every
 * field is read with the org.json opt getters, so a missing field yields 0, false, an empty string
 * or an explicit fallback instead of throwing. Only fields read through textOderNull can become
 * null. Arrays of objects go through alle, and the top-level builders (klientenlisteAus,
 * klientFadenAus, familienFadenAus, meFadenAus) call the smaller builders. Family threads reuse
 * klientEintragAus for their single-person entries.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONArray
import org.json.JSONObject

const val ME_PERSON = -1

/** Der Text des Felds, oder null, wenn es JSON-null ist oder nur Leerraum enthält. */
private fun JSONObject.textOderNull(feld: String): String? =
    if (isNull(feld)) null else optString(feld).ifBlank { null }

/** Baut aus jedem Objekt des Arrays ein Element; fehlt das Array, ist die Liste leer. */
private inline fun <T> JSONArray?.alle(bau: (JSONObject) -> T?): List<T> {
    // A null receiver comes straight from optJSONArray on an absent key, so callers can chain it
    // without a null check.
    if (this == null) return emptyList()
    // mapNotNull keeps array order but drops every entry that is not a JSON object and every one
    // for which bau returns null; for example, [{...}, 5, {...}] gives two elements.
    return (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(bau) }
}

/**
 * Arguments are positional, so their order must match the KlientGespraech constructor. Only
 * portal_aktiv defaults to true when absent; a blank or null letzte_am becomes null.
 */
fun klientGespraechAus(j: JSONObject) = KlientGespraech(
    j.optInt("person"),
    j.optInt("fall_id"),
    j.optString("name"),
    j.optString("kuerzel"),
    j.optString("kind"),
    j.optBoolean("acht_a"),
    j.optString("letzte"),
    j.optBoolean("letzte_ich"),
    j.optString("letzte_von"),
    j.textOderNull("letzte_am"),
    j.optInt("ungelesen"),
    j.optInt("offen"),
    j.optBoolean("dran"),
    j.optBoolean("erledigt"),
    j.optBoolean("bei_leitung"),
    j.optBoolean("portal_aktiv", true),
    j.optBoolean("app"),
)

/**
 * Unlike alle, this keeps the array's length: an entry that optInt cannot read as a number becomes
 * 0, so [3, "x", 5] gives [3, 0, 5].
 */
private fun JSONArray?.zahlen(): List<Int> {
    if (this == null) return emptyList()
    return (0 until length()).map { optInt(it) }
}

/**
 * An absent zustand reads as "aus" and an absent folge as "sofort". saetze maps each of its keys
 * to that key's value as a string, and an absent object gives an empty map.
 */
fun elternWegAus(j: JSONObject) = ElternWeg(
    j.optString("jetzt"),
    j.optString("zustand", "aus"),
    j.optBoolean("sperre"),
    j.optString("warum"),
    j.optString("schutz"),
    j.optString("mod"),
    j.optString("mod_vorname"),
    j.optString("a"),
    j.optString("b"),
    j.optJSONObject("saetze")?.let { s ->
        s.keys().asSequence().associateWith { s.optString(it) }
    } ?: emptyMap(),
    j.optJSONArray("wahl").let { arr ->
        arr.alle { w ->
            ElternWegWahl(
                w.optString("stufe"),
                w.optString("wort"),
                w.optString("knopf"),
                w.optBoolean("an"),
                w.optBoolean("gesperrt"),
                w.optString("folge", "sofort"),
            )
        }
    },
)

/**
 * paar and rest are parsed with zahlen, so they keep placeholder zeros. The nested weg is parsed
 * only when it is present and otherwise stays null.
 */
fun klientFamilieAus(j: JSONObject) = KlientFamilie(
    j.optInt("fall_id"),
    j.optString("kopf"),
    j.optString("kopf_rest"),
    j.optJSONArray("paar").zahlen(),
    j.optJSONArray("rest").zahlen(),
    j.optBoolean("verbunden"),
    j.optJSONObject("weg")?.let(::elternWegAus),
)

/**
 * familie stays null unless the response carries that object.
 */
fun wegErgebnisAus(j: JSONObject) = WegErgebnis(
    j.optBoolean("ok"),
    j.optString("meldung"),
    j.optString("stufe"),
    j.optJSONObject("familie")?.let(::klientFamilieAus),
)

/**
 * verfuegbar defaults to true when absent, while the three lists default to empty through alle.
 */
fun klientenlisteAus(j: JSONObject) = Klientenliste(
    j.optJSONArray("gespraeche").alle(::klientGespraechAus),
    j.optInt("zahl"),
    j.optBoolean("verfuegbar", true),
    j.optJSONArray("familien").alle(::klientFamilieAus),
    j.optJSONArray("me").alle(::meKarteAus),
)

/**
 * An absent art reads as "paar" and an absent chip as "Beispielchat".
 */
fun meKarteAus(j: JSONObject) = MeKarte(
    j.optInt("zeile"),
    j.optString("art", "paar"),
    j.optString("name"),
    j.optString("fall"),
    j.optString("kuerzel"),
    j.optInt("ungelesen"),
    j.optBoolean("wartet"),
    j.optString("letzte"),
    j.optBoolean("letzte_ich"),
    j.textOderNull("letzte_am"),
    j.optBoolean("darf"),
    j.optString("chip", "Beispielchat"),
    j.optString("hinweis"),
    j.optString("knopf"),
    j.optString("unter"),
    j.optString("leer"),
    j.optString("nur"),
    j.optString("kopf"),
    j.optString("kopf_rest"),
    j.optInt("fall_id"),
)

fun meFadenAus(j: JSONObject): MeFaden {
    // A missing kopf is replaced by an empty object, so meKarteAus still builds a card, made
    // entirely of defaults, instead of the thread failing.
    val k = j.optJSONObject("kopf") ?: JSONObject()
    val eintraege = j.optJSONArray("eintraege").alle { e ->
        MeEintrag(
            e.optInt("id"),
            e.textOderNull("am"),
            e.optBoolean("fachkraft"),
            e.optString("wer"),
            e.optString("text"),
            e.optString("datei"),
            e.optString("notiz"),
        )
    }
    return MeFaden(meKarteAus(k), eintraege)
}

fun klientFadenAus(j: JSONObject): KlientFaden {
    val k = j.optJSONObject("kopf") ?: JSONObject()
    // The head runs klientGespraechAus on the same kopf object, so conversation fields and
    // head-only fields come from one source. kontakte turns into (name, telefon) pairs.
    val kopf = KlientKopf(
        klientGespraechAus(k),
        k.optString("rolle"),
        k.optString("fall"),
        k.optString("grund"),
        k.optBoolean("darf"),
        k.optBoolean("email_ok"),
        k.optBoolean("erledigen"),
        k.optBoolean("kommentar_pflicht"),
        k.optBoolean("weiche"),
        k.optJSONArray("kontakte").alle { c ->
            c.optString("name") to c.optString("telefon")
        },
    )
    return KlientFaden(kopf, j.optJSONArray("eintraege").alle(::klientEintragAus))
}

fun klientEintragAus(e: JSONObject): KlientEintrag {
    // The dispatch goes by sorte: "rueckmeldung" and "vermerk" have their own types, and any other
    // value, or a missing sorte, gives a Nachricht. In a Rueckmeldung, knoepfe is read as strings
    // and an absent array gives an empty list. In a Nachricht, weg is null unless that object is
    // present.
    return when (e.optString("sorte")) {
        "rueckmeldung" -> KlientEintrag.Rueckmeldung(
            e.optInt("id"),
            e.textOderNull("am"),
            e.optString("typ"),
            e.optString("typ_wort"),
            e.optString("betreff"),
            e.optString("text"),
            e.optString("notiz"),
            e.optString("termin"),
            e.optBoolean("offen"),
            e.optString("status"),
            e.optJSONArray("knoepfe")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList(),
            e.optBoolean("nur_lesen"),
        )
        "vermerk" -> KlientEintrag.Vermerk(
            e.optInt("id"),
            e.textOderNull("am"),
            e.optString("art"),
            e.optString("von"),
            e.optString("kommentar"),
            e.optBoolean("wieder_oeffnen"),
        )
        else -> KlientEintrag.Nachricht(
            e.optInt("id"),
            e.textOderNull("am"),
            e.optBoolean("ich"),
            e.optString("autor"),
            e.optString("text"),
            e.optBoolean("gelesen"),
            e.textOderNull("gelesen_am"),
            e.textOderNull("termin_tag"),
            e.optString("notiz"),
            e.optJSONObject("weg")?.let { w ->
                KlientEintrag.Weg(
                    w.optString("von"),
                    w.textOderNull("am"),
                    w.optString("grund"),
                    w.optBoolean("war_gelesen"),
                )
            },
            e.optBoolean("zurueckziehen"),
        )
    }
}

/**
 * Builds the per-person read entries from gelesen_je; am is null when it is blank or absent.
 */
private fun JSONArray?.gelesen(): List<GelesenVon> = alle { ge ->
    GelesenVon(ge.optString("vorname"), ge.textOderNull("am"))
}

fun familienFadenAus(j: JSONObject): FamilienFaden {
    val k = j.optJSONObject("kopf") ?: JSONObject()
    // For each parent, portal_aktiv defaults to true, and kernzeit also defaults to true. termine
    // keeps only appointments with an id above 0 and a non-blank zeile, so one with id 0 is
    // dropped.
    val kopf = FamilienKopf(
        k.optInt("fall_id"),
        k.optString("name"),
        k.optString("fall"),
        k.optBoolean("darf"),
        k.optJSONArray("eltern").alle { el ->
            FamilienPerson(
                el.optInt("person"),
                el.optString("vorname"),
                el.optString("name"),
                el.optBoolean("email_ok"),
                el.optBoolean("portal_aktiv", true),
                el.optBoolean("erledigen"),
                el.optBoolean("kommentar_pflicht"),
            )
        },
        k.textOderNull("zusammen_nein"),
        k.optBoolean("kernzeit", true),
        k.optJSONArray("termine").alle(::chatTerminAus)
            .filter { it.id > 0 && it.zeile.isNotBlank() },
    )
    // Only sorte "eltern" gives an ElternEintrag. Every other entry is wrapped in a FamilienEinzel
    // around klientEintragAus on the same object, which dispatches on sorte a second time, and the
    // wrapper adds the person, vorname, an_beide and read entries.
    val eintraege = j.optJSONArray("eintraege").alle { e ->
        when (e.optString("sorte")) {
            "eltern" -> ElternEintrag(
                e.optInt("id"),
                e.textOderNull("am"),
                e.optBoolean("fachkraft"),
                e.optString("von"),
                e.optString("an"),
                e.optString("text"),
                e.optString("datei"),
                e.optString("stand"),
                e.optString("grund"),
                e.optString("kommentar"),
                e.optJSONArray("gelesen_je").gelesen(),
                e.optBoolean("entscheiden"),
            )
            else -> FamilienEinzel(
                klientEintragAus(e),
                e.optInt("person"),
                e.optString("vorname"),
                e.optBoolean("an_beide"),
                e.optJSONArray("gelesen_je").gelesen(),
            )
        }
    }
    return FamilienFaden(kopf, eintraege)
}
