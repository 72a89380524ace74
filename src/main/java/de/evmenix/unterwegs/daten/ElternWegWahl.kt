/*
 * Immutable value holder of four strings plus two flags, an and gesperrt.
 */
package de.evmenix.unterwegs.daten

data class ElternWegWahl(
    val stufe: String,
    val wort: String,
    val knopf: String,
    val an: Boolean,
    val gesperrt: Boolean,
    val folge: String
)
