/*
 * Maps a JSONObject to a Fachkraft list by delegating to fachkraefteAus.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

internal object KalenderFachkraefteFunktion : (JSONObject) -> List<Fachkraft> {
    override fun invoke(p: JSONObject): List<Fachkraft> = fachkraefteAus(p)
}
