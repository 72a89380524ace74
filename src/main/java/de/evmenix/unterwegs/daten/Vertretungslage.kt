package de.evmenix.unterwegs.daten

/** Die Lage der Vertretung: offene Anfragen, eigene Einsätze und offene Lücken. */
data class Vertretungslage(
    val anfragen: List<Anfrage>,
    val einsaetze: List<Einsatz>,
    val luecken: List<Luecke>,
)
