/*
 * Sends a recovery report for the absence carried by a Gesund question and writes the outcome into
 * state owned by the caller.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun abwesenheitGesundMelden(
    sitzung: Sitzung,
    rueckfrage: Rueckfrage,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    neu: MutableState<Int>,
    handlungNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
) {
    // The cast is unchecked, so any other Rueckfrage kind throws here, and optInt yields 0 when id
    // is absent.
    val id = (rueckfrage as Rueckfrage.Gesund).abw.optInt("id")
    val r = sitzung.gesundMelden(id)
    if (r.isSuccess) {
        if (r.getOrThrow().ok) satz.value = r.getOrThrow().meldung else fehler.value = r.getOrThrow().meldung
        // neu is incremented after every server answer, accepted or refused.
        neu.value = neu.value + 1
    }
    val e = r.exceptionOrNull()
    if (e != null) fehler.value = if (ohneNetz(e)) handlungNetz else serverFehler
    // sendet is reset after both a server answer and a failed call.
    sendet.value = false
}
