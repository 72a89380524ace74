/*
 * Maps one JSON object onto a ChatTermin; the opt getters turn missing keys into 0, false or an
 * empty string instead of throwing, so even a sparse object still yields a suggestion.
 */
@file:JvmName("ChatTermineKt")

package de.evmenix.unterwegs.daten

import org.json.JSONObject

internal fun chatTerminAus(j: JSONObject): ChatTermin {
    // With no "an" array the list stays empty, and ChatTermine.passende then matches this
    // suggestion for no recipient at all.
    val an = j.optJSONArray("an")
    return ChatTermin(
        id = j.optInt("id"),
        art = j.optString("art"),
        wort = j.optString("wort"),
        lang = j.optString("lang"),
        gespraech = j.optBoolean("gespraech"),
        kurz = j.optString("kurz"),
        tagLang = j.optString("tag_lang"),
        zeit = j.optString("zeit"),
        raus = j.optString("raus"),
        zeile = j.optString("zeile"),
        // ohne Feld: leere Liste; leere Einträge fallen weg
        an = an?.let { feld -> (0 until feld.length()).map { feld.optString(it) }.filter { it.isNotBlank() } }
            ?: emptyList(),
        bg = j.optString("bg"),
        fg = j.optString("fg"),
        rand = j.optString("rand"),
        aktiv = j.optString("aktiv"),
    )
}
