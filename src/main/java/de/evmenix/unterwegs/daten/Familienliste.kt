package de.evmenix.unterwegs.daten

/** Wer mit mir in einer Familie ist. */
data class Familienliste(
    val alleMoeglich: Boolean,
    val alle: Boolean,
    val familien: List<Familie>,
    val vertretungen: List<Familie> = emptyList(),
)
