package de.evmenix.unterwegs.daten

/** Offener Folgetermin einer Familie. */
data class HgTermin(
    val id: Int,
    val text: String,
    val tag: String,
)
