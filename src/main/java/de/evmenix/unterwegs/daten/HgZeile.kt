package de.evmenix.unterwegs.daten

/** Eine Zeile der Buchungsübersicht. */
data class HgZeile(
    val art: String,
    val id: String,
    val wann: String,
    val was: String,
    val betrag: Double,
    val gutschrift: Boolean,
    val fehlgeschlagen: Boolean,
    val bon: Boolean?,
    val offen: Double?,
    val zurueck: Boolean,
    val zurueckGrund: String,
    val zuruecknehmen: Boolean,
    val buchung: Boolean = false,
    val frueher: Boolean = false,
    val eigen: Boolean = false,
    val marken: List<String> = emptyList(),
)
