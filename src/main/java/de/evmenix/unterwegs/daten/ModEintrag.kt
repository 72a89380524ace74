package de.evmenix.unterwegs.daten

/** Eine zusammengeführte Verlaufszeile. */
data class ModEintrag(
    val id: Int,
    val wer: String,
    val ich: Boolean,
    val zurueckgehalten: Boolean,
    val text: String,
    val datei: String,
    val am: String,
)
