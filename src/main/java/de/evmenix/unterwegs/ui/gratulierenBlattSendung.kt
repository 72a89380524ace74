package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung

/** Versendet den gewählten Glückwunsch. Gelingt es, schließt onFertig das
 *  Blatt mit der Meldung; scheitert es, bleibt das Blatt mit Fehlerzeile
 *  offen und kann erneut abgesendet werden. */
private suspend fun gratulierenBlattSendung(
    sitzung: Sitzung,
    zeile: GeburtstagZeile,
    motiv: MutableState<String>,
    text: MutableState<String>,
    onFertig: (String?) -> Unit,
    fehlerWort: String,
    fehler: MutableState<String>,
    sendet: MutableState<Boolean>,
) {
    val gesendet = sitzung.gratulieren(
        an = zeile.staff,
        motiv = motiv.value,
        text = text.value,
    )
    gesendet.onSuccess {
        // With ok only onFertig runs; sendet is left unchanged.
        if (it.ok) onFertig(it.meldung)
        else {
            // An empty meldung falls back to fehlerWort; clearing sendet allows another attempt.
            fehler.value = it.meldung.ifEmpty { fehlerWort }
            sendet.value = false
        }
    }
    // A failed call shows fehlerWort, not the exception text.
    gesendet.onFailure {
        fehler.value = fehlerWort
        sendet.value = false
    }
}
