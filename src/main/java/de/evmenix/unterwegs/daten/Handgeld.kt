/*
 * Two flags plus card and Bewegung lists; the last four fields default to empty lists or null, so
 * four arguments suffice.
 */
package de.evmenix.unterwegs.daten

data class Handgeld(
    val da: Boolean,
    val gestoert: Boolean,
    val karten: List<Handgeldkarte>,
    val bewegungen: List<Bewegung>,
    val familien: List<HgFamilie> = emptyList(),
    val gruende: List<String> = emptyList(),
    val zeitraum: HgZeitraum? = null,
    val ohneKarte: List<HgFamilie> = emptyList(),
)
