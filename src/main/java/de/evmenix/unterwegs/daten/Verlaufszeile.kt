package de.evmenix.unterwegs.daten

/** Eine Zeile im Verlauf einer Aufgabe: was, wer und wann (fehlt das Datum, null). */
data class Verlaufszeile(val text: String, val wer: String, val am: String?)
