package de.evmenix.unterwegs.daten

/** Eine Aufgabe mit Inhalt, Absender und Verlauf. */
data class AufgabeGanz(
    val id: Int,
    val titel: String,
    val text: String,
    val vonName: String,
    val vonTelefon: String,
    val verlauf: List<Verlaufszeile>,
)
