/*
 * Value type whose generated equals, hashCode and copy cover all eight constructor fields.
 */
package de.evmenix.unterwegs.daten

data class Glueckwunsch(
    val id: Int, val name: String, val vorname: String, val kuerzel: String,
    val motiv: String, val text: String, val nachtraeglich: Boolean, val gedankt: Boolean,
)
