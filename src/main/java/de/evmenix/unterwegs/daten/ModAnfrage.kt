package de.evmenix.unterwegs.daten

/** Eine Vermittlungsanfrage zu einem Fall. */
data class ModAnfrage(
    val fall: Int,
    val eltern: String,
    val am: String,
)
