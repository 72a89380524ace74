/*
 * Immutable value pairing a name with a time string, compared by value.
 */
package de.evmenix.unterwegs.daten

data class Angesehen(val name: String, val uhr: String)
