package de.evmenix.unterwegs.daten

/**
 * Ein Terminvorschlag, den die Chat-Terminleiste anbietet.
 */
data class ChatTermin(
    val id: Int,
    val art: String,
    val wort: String,
    val lang: String,
    val gespraech: Boolean,
    val kurz: String,
    val tagLang: String,
    val zeit: String,
    val raus: String,
    val zeile: String,
    /** Für wen der Vorschlag gilt, z. B. "einzeln". */
    val an: List<String>,
    /** Kachel-Farben; leer, wenn keine geliefert wurden. */
    val bg: String = "",
    val fg: String = "",
    val rand: String = "",
    val aktiv: String = "",
) {
    /** Beschriftung der Leiste: [kurz] und [wort], sonst die ganze [zeile]. */
    val knopf: String
        get() = listOf(kurz, wort).filter { it.isNotBlank() }.joinToString(" · ")
                .ifBlank { zeile }
}
