/*
 * Marks the task done on the server and calls onFertig only when the reply is ok; a refused reply
 * or failed call instead puts a false-flagged message into meldung, choosing keinNetz when
 * ohneNetz holds.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

/** Aufgabe als erledigt melden; bei Erfolg onFertig aufrufen. */
internal suspend fun aufgabeSeiteErledigen(
    sitzung: Sitzung,
    id: Int,
    onFertig: () -> Unit,
    meldung: MutableState<Pair<Boolean, String>?>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
) {
    sitzung.aufgabeStand(id, "erledigt")
        .onSuccess { ergebnis ->
            if (ergebnis.ok) onFertig()
            else meldung.value = false to ergebnis.meldung
        }
        .onFailure { fehler ->
            meldung.value = false to
                if (fehler.ohneNetz()) keinNetz else serverFehler
        }
    // Cleared after either outcome, so sending ends on failure too.
    sendet.value = false
}
