/*
 * Builds a MeKasten from a JSON answer. The "zeigen" flag is checked first, then the switches and
 * text fields are read, and MeKastenRegel.zeigbar decides whether the result or null is returned.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

/**
 * Liest den Kasten aus der JSON-Antwort. null, wenn kein Kasten zu zeigen
 * ist ("zeigen" ist falsch) oder die Antwort nicht in die Regel passt.
 */
object MeKastenLesen {

    fun kasten(j: JSONObject): MeKasten? {
        if (!j.optBoolean("zeigen")) return null
        val roh = j.optJSONArray("schalter")
        // Array entries that are not objects are dropped, and blank strings in "unter" are
        // removed, so unter may be empty.
        val schalter = (0 until (roh?.length() ?: 0)).mapNotNull { roh?.optJSONObject(it) }
            .map { o ->
                val unter = o.optJSONArray("unter")
                MeKastenSchalter(
                    funktion = o.optString("funktion"),
                    an = o.optBoolean("an"),
                    text = o.optString("text"),
                    unter = (0 until (unter?.length() ?: 0)).map { unter!!.optString(it) }
                        .filter { it.isNotBlank() },
                )
            }
        // Missing fields become empty strings. A blank anzeige falls back to the grouped code; for
        // example, "ab-12cd" gives "AB1 2CD".
        val kasten = MeKasten(
            zustand = j.optString("zustand"),
            stand = j.optString("stand"),
            wort = j.optString("wort"),
            code = j.optString("code"),
            anzeige = j.optString("anzeige").ifBlank { MeKastenRegel.gruppen(j.optString("code")) },
            qr = j.optString("qr"),
            bis = j.optString("bis"),
            satz = j.optString("satz"),
            verbunden = j.optString("verbunden"),
            zeile = j.optString("zeile"),
            kopf = j.optString("kopf"),
            schalter = schalter,
        )
        // erst erzeugen, dann pruefen
        return if (MeKastenRegel.zeigbar(kasten)) kasten else null
    }
}
