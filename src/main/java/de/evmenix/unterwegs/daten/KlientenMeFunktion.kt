/*
 * Maps a JSONObject to a MeFaden by delegating to meFadenAus.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

internal object KlientenMeFunktion : (JSONObject) -> MeFaden {
    override fun invoke(p: JSONObject): MeFaden = meFadenAus(p)
}
