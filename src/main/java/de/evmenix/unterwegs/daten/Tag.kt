/*
 * Holds one day as an immutable value: a date, its Termin entries, an optional absence text and
 * flags.
 */
package de.evmenix.unterwegs.daten

/**
 * Only the first five parameters are required; the rest default to an empty string, false, zero or
 * null.
 */
data class Tag(
    val datum: String,
    val stand: String,
    val eintraege: List<Termin>,
    val abwesend: String?,
    val ohneFachkraft: Boolean,
    val traeger: String = "",
    val leitung: Boolean = false,
    val abgerechnetFh: String? = null,
    val abgerechnetUmgang: String? = null,
    val fuer: Fachkraft? = null,
    val alle: Boolean = false,
    val alleVoll: Boolean = false,
    val alleGrenze: Int = 0,
    // Ob der Träger bei neuen Terminen eine Beschreibung und Terminserien vorsieht.
    val beschreibung: Boolean = false,
    val mehrfach: Boolean = false,
)
