/*
 * Immutable value record holding two kopf strings, paar and rest integer lists, and a nullable
 * weg.
 */
package de.evmenix.unterwegs.daten

data class KlientFamilie(
    val fall: Int,
    val kopf: String,
    val kopfRest: String,
    val paar: List<Int>,
    val rest: List<Int>,
    val verbunden: Boolean,
    val weg: ElternWeg?,
)
