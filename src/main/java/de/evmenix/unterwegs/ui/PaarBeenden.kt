/*
 * Calls modBeenden for fall, then onZurueck once that has returned.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun paarBeenden(sitzung: Sitzung, fall: Int, onZurueck: () -> Unit) {
    sitzung.modBeenden(fall)
    onZurueck()
}
