/*
 * Immutable family record; data class equality and copy() cover all nine fields, and vertretung
 * defaults to null.
 */
package de.evmenix.unterwegs.daten

data class Familie(
    val id: String,
    val name: String,
    val bereich: String,
    val bereichKurz: String,
    val kinder: String,
    val termin: String?,
    val marken: List<Marke>,
    val fachkraft: String?,
    val vertretung: Vertretungsstand? = null
)
