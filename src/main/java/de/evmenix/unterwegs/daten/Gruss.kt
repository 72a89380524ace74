/*
 * Three-field value type; wartend is an Int and no field is nullable.
 */
package de.evmenix.unterwegs.daten

data class Gruss(val datumText: String, val vorname: String, val wartend: Int)
