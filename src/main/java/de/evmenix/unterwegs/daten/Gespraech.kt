/*
 * Immutable record of five values; only letzteAm may be null, and ungelesen is a plain Int.
 */
package de.evmenix.unterwegs.daten

data class Gespraech(val schluessel: String, val name: String, val letzte: String, val letzteAm: String?, val ungelesen: Int)
