/*
 * Immutable result holding an ok flag, a meldung text and two nullable JSON objects; warn defaults
 * to null.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

data class Ergebnis(
    val ok: Boolean,
    val meldung: String,
    val stand: JSONObject?,
    val warn: JSONObject? = null
)
