package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

/**
 * Lädt den Kalender der Sitzung neu.
 */
suspend fun kalenderNeuLaden(s: Sitzung) {
    // Only callable from a coroutine, since this function is declared suspend.
    s.kalenderNeu()
}
