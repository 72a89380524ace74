/*
 * Pairs a KlientEintrag with a person number, vorname, anBeide flag and GelesenVon entries.
 */
package de.evmenix.unterwegs.daten

data class FamilienEinzel(
    val e: KlientEintrag,
    val person: Int,
    val vorname: String,
    val anBeide: Boolean,
    val gelesenJe: List<GelesenVon>
)
