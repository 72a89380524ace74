/*
 * Holds the server's own-birthday view, read from the "meiner" object.
 */
package de.evmenix.unterwegs.daten

data class GeburtstagMeiner(
    val satz: String,
    val von: String,
    val anzahl: Int,
    val kuerzel: String,
)
