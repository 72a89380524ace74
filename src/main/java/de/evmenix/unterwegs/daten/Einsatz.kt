/*
 * Holds four text values as an immutable record with data-class equality and copy.
 */
package de.evmenix.unterwegs.daten

data class Einsatz(
    val tag: String,
    val klient: String,
    val fuer: String,
    val bereich: String,
)
