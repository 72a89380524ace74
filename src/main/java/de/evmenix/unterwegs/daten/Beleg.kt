package de.evmenix.unterwegs.daten

/** Ein Beleg: Inhalt als Bytes, Dateiname und MIME-Typ. */
class Beleg(val bytes: ByteArray, val name: String, val mime: String)
