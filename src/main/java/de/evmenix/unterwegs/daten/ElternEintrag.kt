/*
 * Immutable value holder for one entry; only am may be null, and gelesenJe nests a list of
 * GelesenVon records.
 */
package de.evmenix.unterwegs.daten

data class ElternEintrag(
    val id: Int,
    val am: String?,
    val fachkraft: Boolean,
    val von: String,
    val an: String,
    val text: String,
    val datei: String,
    val stand: String,
    val grund: String,
    val kommentar: String,
    val gelesenJe: List<GelesenVon>,
    val entscheiden: Boolean
)
