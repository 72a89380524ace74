/*
 * Immutable data class in which art defaults to "anlegen" when the caller omits it.
 */
package de.evmenix.unterwegs.daten

data class Antrag(
    val id: Int,
    val von: String,
    val bis: String,
    val grund: String,
    val stand: String,
    val kette: String,
    val art: String = "anlegen",
)
