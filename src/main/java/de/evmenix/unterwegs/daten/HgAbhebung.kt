/*
 * Holds id and tag strings, with betrag and offen as non-null Doubles.
 */
package de.evmenix.unterwegs.daten

data class HgAbhebung(val id: String, val tag: String, val betrag: Double, val offen: Double)
