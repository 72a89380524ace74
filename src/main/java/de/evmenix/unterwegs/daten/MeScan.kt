/*
 * Immutable value of two strings and a MePerson list, compared by content.
 */
package de.evmenix.unterwegs.daten

data class MeScan(
    val name: String,
    val geburtsdatum: String,
    val personen: List<MePerson>,
)
