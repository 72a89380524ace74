/*
 * Immutable pairing of an integer fk with a name string.
 */
package de.evmenix.unterwegs.daten

data class Fachkraft(val fk: Int, val name: String)
