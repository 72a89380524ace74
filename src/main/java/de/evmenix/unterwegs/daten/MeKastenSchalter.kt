package de.evmenix.unterwegs.daten

/**
 * Ein Schalter im Kasten.
 *
 *  - [funktion]: welche Funktion er schaltet
 *  - [an]: ob sie gerade an ist
 *  - [text]: das Wort zum Schalter
 *  - [unter]: die Zeilen darunter, ohne leere
 */
data class MeKastenSchalter(val funktion: String, val an: Boolean, val text: String, val unter: List<String>)
