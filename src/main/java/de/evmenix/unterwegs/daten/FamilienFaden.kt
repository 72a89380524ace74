package de.evmenix.unterwegs.daten

/** Kopf einer Familie mit ihren Einträgen; die Einträge können unterschiedlichen Typs sein. */
data class FamilienFaden(val kopf: FamilienKopf, val eintraege: List<Any>)
