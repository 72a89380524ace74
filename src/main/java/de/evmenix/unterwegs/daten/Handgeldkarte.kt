/*
 * Pairs a familie string with a karte string; aufDerKarte is a nullable Double.
 */
package de.evmenix.unterwegs.daten

data class Handgeldkarte(val familie: String, val karte: String, val aufDerKarte: Double?)
