package de.evmenix.unterwegs.daten

/** Die Elternliste: Paare, Wartende, Anfragen, beendete und auslaufende Fälle. */
data class ModListe(
    val name: String,
    val paare: List<ModZeile>,
    val wartend: List<ModZeile>,
    val anfragen: List<ModAnfrage> = emptyList(),
    val beendet: List<ModAnfrage> = emptyList(),
    val auslaufend: List<ModAuslaufend> = emptyList(),
)
