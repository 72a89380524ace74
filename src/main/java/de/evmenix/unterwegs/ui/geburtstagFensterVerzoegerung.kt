package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.delay

/**
 * Wartet bei Bewegung kurz, zeigt dann neue Glückwünsche an und
 * vermerkt den Geburtstag als gesehen.
 */
internal suspend fun geburtstagFensterVerzoegerung(bewegung: Boolean, sitzung: Sitzung) {
    // Waits 900 ms only with bewegung; otherwise shows at once.
    if (bewegung) delay(900)
    val gb = sitzung.geburtstage
    // Null geburtstage counts as no new wishes; the birthday is still marked seen.
    val glueckwuensche = gb?.neu.orEmpty()
    if (glueckwuensche.isNotEmpty()) sitzung.glueckwunschFenster = glueckwuensche
    sitzung.geburtstagGesehen(true, emptyList())
}
