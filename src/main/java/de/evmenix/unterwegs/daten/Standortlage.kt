package de.evmenix.unterwegs.daten

/**
 * Every field takes part in equals and hashCode, so two instances match only when both lists match
 * too.
 */
data class Standortlage(
    val grund: String,
    val stand: String,
    val personen: List<Kollegin>,
    val teilen: Boolean,
    val naehe: Boolean,
    val fachkraft: Boolean,
    val leitung: Boolean,
    val angesehenVon: List<Angesehen>,
    val traegerKarte: Boolean,
    val traegerNaeheAn: Boolean,
    val traegerNaehe: Int,
    val naeheWahl: List<Int>,
    val betriebsratAus: Boolean,
    /** Was der Server mitteilt (etwa wer gerade in der Nähe ist); nach dem Speichern geleert. */
    val mitteilen: List<String>,
)
