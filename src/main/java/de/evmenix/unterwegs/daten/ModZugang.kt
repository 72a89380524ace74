package de.evmenix.unterwegs.daten

/** Der abgelegte Zugang zur Moderation: Träger-Adresse und Schlüssel aus dem Link. */
data class ModZugang(val adresse: String, val schluessel: String)
