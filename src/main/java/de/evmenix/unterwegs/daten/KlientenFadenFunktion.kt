/*
 * Maps a JSONObject to a KlientFaden by delegating to klientFadenAus.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

internal object KlientenFadenFunktion : (JSONObject) -> KlientFaden {
    override fun invoke(p: JSONObject): KlientFaden = klientFadenAus(p)
}
