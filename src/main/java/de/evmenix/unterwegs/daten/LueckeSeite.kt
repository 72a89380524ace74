package de.evmenix.unterwegs.daten

/** Inhalt der Lücken-Seite. */
data class LueckeSeite(
    val terminId: Int, val bereichKurz: String, val bereich: String, val tag: String,
    val zeit: String, val art: String, val fuer: String, val kann: Boolean, val grund: String,
    val name: String, val kinder: String, val ort: String, val anschrift: String?,
    val hinweise: String, val personen: List<Person>,
    val davor: Nachbar? = null, val danach: Nachbar? = null, val woche: String = "",
)
