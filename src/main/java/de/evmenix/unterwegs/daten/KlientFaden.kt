package de.evmenix.unterwegs.daten

/** Kopf und Einträge eines Klientenfadens. */
data class KlientFaden(val kopf: KlientKopf, val eintraege: List<KlientEintrag>)
