package de.evmenix.unterwegs.daten

/** Eine Person einer Familie. */
data class FamilienPerson(
    val person: Int,
    val vorname: String,
    val name: String,
    val emailOk: Boolean,
    val portalAktiv: Boolean,
    val erledigen: Boolean,
    val kommentarPflicht: Boolean,
)
