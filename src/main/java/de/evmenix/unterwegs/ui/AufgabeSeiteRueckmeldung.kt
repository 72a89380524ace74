/*
 * Sends feedback for the task and mirrors the reply into Compose state: meldung gets the server's
 * ok flag and message, or false with keinNetz or serverFehler when the call fails.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.AufgabeGanz
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.aufgabeGanzAus

/** Rückmeldung absenden; bei Erfolg Text leeren und den Stand übernehmen. */
internal suspend fun aufgabeSeiteRueckmeldung(
    sitzung: Sitzung,
    id: Int,
    text: String,
    meldung: MutableState<Pair<Boolean, String>?>,
    eingabe: MutableState<String>,
    ganz: MutableState<AufgabeGanz?>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
) {
    sitzung.rueckmeldung(id, text)
        .onSuccess { ergebnis ->
            meldung.value = ergebnis.ok to ergebnis.meldung
            if (ergebnis.ok) {
                eingabe.value = ""
                // A null stand leaves ganz unchanged; otherwise it is rebuilt from the reply.
                ergebnis.stand?.let { ganz.value = aufgabeGanzAus(it) }
            }
        }
        .onFailure { fehler ->
            meldung.value = false to
                if (fehler.ohneNetz()) keinNetz else serverFehler
        }
    // Cleared after either outcome.
    sendet.value = false
}
