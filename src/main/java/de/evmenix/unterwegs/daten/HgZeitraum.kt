package de.evmenix.unterwegs.daten

/**
 * Die wählbaren Zeiträume der Übersicht: die aktuelle Wahl, die Monate und
 * die Zahl der offenen Einträge.
 */
data class HgZeitraum(
    val wahl: String,
    val monate: List<Pair<String, String>>,
    val offen: Int,
)
