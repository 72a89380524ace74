package de.evmenix.unterwegs.daten

/**
 * Eine Aufgabe.
 */
data class Aufgabe(
    val id: Int,
    val titel: String,
    val herkunft: String,
    val stand: String,
    val faellig: String?,
    val ueberfaellig: Boolean,
    val dringend: Boolean,
    val von: String,
    val team: Boolean,
    val riegel: String,
)
