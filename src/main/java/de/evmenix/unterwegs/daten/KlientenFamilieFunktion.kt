/*
 * Maps a JSONObject to a FamilienFaden by delegating to familienFadenAus.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

internal object KlientenFamilieFunktion : (JSONObject) -> FamilienFaden {
    override fun invoke(p: JSONObject): FamilienFaden = familienFadenAus(p)
}
