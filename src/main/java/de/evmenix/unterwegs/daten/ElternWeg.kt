/*
 * Immutable snapshot of string fields, a sperre flag, a string-to-string map saetze and a list of
 * ElternWegWahl entries.
 */
package de.evmenix.unterwegs.daten

data class ElternWeg(
    val jetzt: String,
    val zustand: String,
    val sperre: Boolean,
    val warum: String,
    val schutz: String,
    val mod: String,
    val modVorname: String,
    val a: String,
    val b: String,
    val saetze: Map<String, String>,
    val wahl: List<ElternWegWahl>
)
