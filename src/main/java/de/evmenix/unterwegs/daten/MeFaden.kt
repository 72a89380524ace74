package de.evmenix.unterwegs.daten

/** Eine Mein-Faden-Karte MIT ihren Einträgen: [kopf] ist die Karte selbst,
 * [eintraege] ist der Faden darunter. */
data class MeFaden(val kopf: MeKarte, val eintraege: List<MeEintrag>)
