package de.evmenix.unterwegs.daten

/**
 * Der Schaltkasten: Zustand, Code samt QR-Payload und die Schaltungen, die er
 * selbst meldet ([schalter]).
 */
data class MeKasten(
    val zustand: String,
    val stand: String = "",
    val wort: String = "",
    val code: String = "",
    val anzeige: String = "",
    val qr: String = "",
    val bis: String = "",
    val satz: String = "",
    val verbunden: String = "",
    val zeile: String = "",
    val kopf: String = "",
    val schalter: List<MeKastenSchalter> = emptyList(),
)
