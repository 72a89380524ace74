package de.evmenix.unterwegs.daten

/** Ein Paar auf der Liste mit seinem Verlauf. */
data class ModPaar(
    val fall: Int,
    val eltern: String,
    /** Ab wann zusammen. */
    val seit: String,
    val kernzeit: Boolean,
    val verlauf: List<ModEintrag>,
    /** Verbleibende Tage; null, wenn unbekannt. */
    val rest: Int? = null,
)
