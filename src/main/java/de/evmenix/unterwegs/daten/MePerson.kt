package de.evmenix.unterwegs.daten

/**
 * Eine Person im Scan-Ergebnis.
 */
data class MePerson(
    val id: Int,
    val name: String,
    val geburtsdatum: String,
    val passt: String,
    val hinweis: String,
)
