package de.evmenix.unterwegs.daten

/**
 * Was „Geburtstage" zu zeigen hat.
 *
 * @property gruss Entfällt, wenn der Server keinen Gruß liefert.
 * @property meiner Entfällt, wenn der Server keine eigene Sicht liefert.
 */
data class Geburtstage(
    val gruss: Gruss?,
    val meiner: GeburtstagMeiner?,
    val team: List<GeburtstagZeile>,
    val neu: List<Glueckwunsch>,
) {
    /** Weder eigene Sicht noch Teamzeilen. */
    val leer: Boolean get() = meiner == null && team.isEmpty()
}
