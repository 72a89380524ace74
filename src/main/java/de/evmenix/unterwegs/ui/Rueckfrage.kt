/*
 * Sealed set of four confirmation requests, each holding the JSON object of the absence or
 * application concerned.
 */
package de.evmenix.unterwegs.ui

import org.json.JSONObject

internal sealed interface Rueckfrage {
    data class Streichen(val abw: JSONObject) : Rueckfrage
    data class Zuruecknehmen(val abw: JSONObject) : Rueckfrage
    data class Zurueckziehen(val antrag: JSONObject) : Rueckfrage
    data class Gesund(val abw: JSONObject) : Rueckfrage
}
