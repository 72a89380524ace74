package de.evmenix.unterwegs.daten

/** Eine Bewegung für die Liste. */
data class Bewegung(
    val familie: String,
    val wann: String,
    val was: String,
    val betrag: Double,
    /** Gutschrift statt Belastung. */
    val gutschrift: Boolean,
)
