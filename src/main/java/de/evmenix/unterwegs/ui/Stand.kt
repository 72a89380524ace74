package de.evmenix.unterwegs.ui

/**
 * Der gemeinsame Stand, den die Listen-Ansichten angezeigt bekommen.
 */
class Stand(
    val fhZu: Boolean,
    val umgangZu: Boolean,
    val abgerechnet: Boolean,
    val nachtragen: Boolean,
    val eintragen: Boolean
)
