package de.evmenix.unterwegs.daten

/** Die Familien und Gespräche einer Einheit. */
data class Klientenliste(
    val gespraeche: List<KlientGespraech>,
    val zahl: Int,
    val verfuegbar: Boolean,
    val familien: List<KlientFamilie> = emptyList(),
    val me: List<MeKarte> = emptyList(),
)
