/*
 * Immutable data class whose equals, hashCode and copy cover all seven constructor properties.
 */
package de.evmenix.unterwegs.daten

data class Anfrage(
    val id: Int,
    val wer: String,
    val klient: String,
    val wann: String,
    val termine: Int,
    val ueberschneidung: String,
    val zusagenMoeglich: Boolean,
)
