package de.evmenix.unterwegs.daten

/** Eine Zeile der Listenansicht. */
data class ModZeile(
    val fall: Int,
    val eltern: String,
    /** Ab wann zusammen. */
    val seit: String,
    val weg: String = "",
)
