package de.evmenix.unterwegs.daten

/** Ergebnis eines Bareintrags: [id] und [nr] des Eintrags und der [stand] der
 * Familien danach; alles außer [ergebnis] kann fehlen. */
data class BarEingetragen(
    val ergebnis: Ergebnis,
    val id: Int?,
    val nr: String?,
    val stand: List<HgFamilie>?,
)
