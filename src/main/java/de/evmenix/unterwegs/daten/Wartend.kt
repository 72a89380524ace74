/*
 * Immutable record pairing a JSON body with its path, title, timing data and termine list.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

data class Wartend(
    val id: String,
    val pfad: String,
    val inhalt: JSONObject,
    val titel: String,
    val am: Long,
    val monat: String,
    val termine: List<Int>,
    val abgelehnt: String?,
)
