package de.evmenix.unterwegs.ui

/** Letzte Meldung neu eingegangener Einträge. */
data class Ansage(
    /** Zählt mit jeder Meldung hoch. */
    val nummer: Int,
    /** Die neu eingegangenen Einträge. */
    val neu: List<Eingang>,
)
