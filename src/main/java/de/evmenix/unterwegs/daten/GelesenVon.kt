/*
 * Immutable value holding a vorname and a nullable am string.
 */
package de.evmenix.unterwegs.daten

data class GelesenVon(val vorname: String, val am: String?)
