package de.evmenix.unterwegs.daten

/** Eine Lücke mit Tag, Zeit, Bereich und Termin. */
data class Luecke(
    val tag: String,
    val zeit: String,
    val fuer: String,
    val bereich: String,
    val terminId: Int = 0,
    val bereichKurz: String = "",
)
