package de.evmenix.unterwegs.daten

/**
 * Eine geplante Abwesenheit.
 */
data class Abwesenheit(
    val von: String,
    val bis: String,
    val grund: String,
    val dauer: String,
    val id: Int = 0,
    val gesundMoeglich: Boolean = false,
)
