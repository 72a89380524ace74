package de.evmenix.unterwegs.daten

/** Eine Kontaktkarte: Name, direkte Nummer, Leitung. */
data class Kontakt(val name: String, val direkt: String?, val leitung: String?)
