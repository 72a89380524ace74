package de.evmenix.unterwegs.daten

/** Stand einer Vertretung für eine Familie (z. B. "beendet") und ihr Satz dazu. */
data class Vertretungsstand(val stand: String, val text: String)
