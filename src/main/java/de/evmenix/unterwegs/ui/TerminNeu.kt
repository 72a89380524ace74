package de.evmenix.unterwegs.ui

import java.time.LocalTime

/** Unterseite zum Anlegen eines neuen Termins am gegebenen Tag. */
data class TerminNeu(val tag: String, val von: String, val bis: String = "", val fk: Int = 0) : Unterseite {
    /** Der Beginn; ohne gewählte Spanne die nächste volle Stunde (höchstens 22:00). */
    val vonVoll: String
        get() = von.ifEmpty { uhrText(minOf(LocalTime.now().hour + 1, 22) * 60) }

    /** Das Ende; ohne gewählte Spanne eine Stunde nach [vonVoll]. */
    val bisVoll: String
        get() = bis.ifEmpty { plusStunde(vonVoll) }
}
