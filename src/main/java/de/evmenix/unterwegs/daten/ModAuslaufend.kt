package de.evmenix.unterwegs.daten

/** Ein Paar, dessen Frist bald endet. */
data class ModAuslaufend(
    val fall: Int,
    val eltern: String,
    /** Tage bis zum Fristablauf. */
    val rest: Int,
    /** Der Tag des Ablaufs. */
    val am: String,
)
