package de.evmenix.unterwegs.daten

/** Kennzahlen für die Kacheln. */
data class Kacheln(
    val anfragen: Int,
    val einsaetze: Int,
    val luecken: Int,
    val aufgabenOffen: Int,
    val aufgabenFaellig: Int,
    val handgeldDa: Boolean,
    val handgeldKarten: Int,
    val fahrtkostenDa: Boolean = false,
    val fahrtenOffen: Int = 0,
    val abrechnungDa: Boolean = false,
    val abrechnungKurz: String = "",
    val abrechnungSatz: String = "",
)
