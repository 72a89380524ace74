package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Glueckwunsch
import de.evmenix.unterwegs.daten.Sitzung

/** Bedankt sich für einen Glückwunsch. Gelingt es, wird er als gedankt
 *  vermerkt; sonst erscheint eine Meldung. */
private suspend fun wunschFolgeDanken(
    sitzung: Sitzung,
    w: Glueckwunsch,
    gedankt: MutableState<Set<Int>>,
    fehlerWort: String,
    meldung: MutableState<String>,
    dankt: MutableState<Boolean>,
) {
    sitzung.danken(w.id).onSuccess {
        // Assigning a new set lets the state register the change; a repeated id is not stored
        // twice.
        if (it.ok) gedankt.value = gedankt.value + w.id
        else meldung.value = it.meldung.ifEmpty { fehlerWort }
    }.onFailure { meldung.value = fehlerWort }
    // Cleared after every outcome, success or failure.
    dankt.value = false
}
