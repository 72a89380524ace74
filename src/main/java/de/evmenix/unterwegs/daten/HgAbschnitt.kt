package de.evmenix.unterwegs.daten

/** Ein Abschnitt einer Umsatzlinie mit eigener Linienüberschrift. */
data class HgAbschnitt(
    val linie: String?,
    val versteckt: Boolean,
    val zeilen: List<HgZeile>,
)
