package de.evmenix.unterwegs.daten

/**
 * Der Termin vor oder nach einer Lücke: Zeit, Titel, die Fahrt dorthin (falls bekannt) und die
 * Minuten dazwischen; [knapp], wenn die Zeit kaum reicht.
 */
data class Nachbar(
    val zeit: String,
    val titel: String,
    val km: Double?,
    val minuten: Int?,
    val dazwischen: Int,
    val knapp: Boolean,
)
