package de.evmenix.unterwegs.daten

/** Eine Zeile der Geburtstagsliste. */
data class GeburtstagZeile(
    val staff: Int,
    val name: String,
    val vorname: String,
    val kuerzel: String,
    val heute: Boolean,
    val satz: String,
    val gratuliert: Boolean,
)
