/*
 * Immutable value pairing lists of Gespraech and Kontakt entries with a leitung flag.
 */
package de.evmenix.unterwegs.daten

data class Teamliste(
    val gespraeche: List<Gespraech>,
    val kontakte: List<Kontakt>,
    val leitung: Boolean,
)
