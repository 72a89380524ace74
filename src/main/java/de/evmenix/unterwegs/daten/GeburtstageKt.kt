/*
 * Turns a server JSON object into Geburtstage, using org.json opt getters so that missing keys
 * give empty strings, zero or false instead of throwing; both list readers go through the private
 * zeilen helper.
 */
@file:JvmName("GeburtstageKt")

package de.evmenix.unterwegs.daten

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the "wuensche" array of the given object, and a missing motiv falls back to "konfetti".
 */
fun glueckwuenscheAus(json: JSONObject): List<Glueckwunsch> =
    json.optJSONArray("wuensche").zeilen { o ->
        Glueckwunsch(
            id = o.optInt("id"),
            name = o.optString("name"),
            vorname = o.optString("vorname"),
            kuerzel = o.optString("kuerzel"),
            motiv = o.optString("motiv", "konfetti"),
            text = o.optString("text"),
            nachtraeglich = o.optBoolean("nachtraeglich"),
            gedankt = o.optBoolean("gedankt"),
        )
    }

/**
 * gruss and meiner stay null when their JSON objects are absent; a null meiner together with an
 * empty team makes leer true.
 */
fun geburtstageAus(json: JSONObject): Geburtstage = Geburtstage(
    gruss = json.optJSONObject("gruss")?.let { g ->
        Gruss(g.optString("datumText"), g.optString("vorname"), g.optInt("wartend"))
    },
    meiner = json.optJSONObject("meiner")?.let { m ->
        GeburtstagMeiner(m.optString("satz"), m.optString("von"), m.optInt("anzahl"), m.optString("kuerzel"))
    },
    team = json.optJSONArray("team").zeilen { z ->
        GeburtstagZeile(
            staff = z.optInt("staff"),
            name = z.optString("name"),
            vorname = z.optString("vorname"),
            kuerzel = z.optString("kuerzel"),
            heute = z.optBoolean("heute"),
            satz = z.optString("satz"),
            gratuliert = z.optBoolean("gratuliert"),
        )
    },
    neu = glueckwuenscheAus(json),
)

/** Baut aus jedem Objekt des Arrays eine Zeile; fehlendes Array ergibt eine leere Liste, Nicht-Objekte werden übersprungen. */
private fun <T> JSONArray?.zeilen(bau: (JSONObject) -> T?): List<T> {
    this ?: return emptyList()
    // Indexes 0 until length, so an empty array gives an empty list.
    return (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(bau) }
}
