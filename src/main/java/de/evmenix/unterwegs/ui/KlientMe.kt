package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.MeFaden
import de.evmenix.unterwegs.daten.Sitzung

/**
 * Nachricht absenden. Bei Erfolg wird der mitgelieferte Faden übernommen
 * und das Feld geleert.
 */
private suspend fun senden(
    sitzung: Sitzung,
    zeile: Int,
    inhalt: String,
    fadenZustand: MutableState<MeFaden?>,
    satz: MutableState<String?>,
    text: MutableState<String>,
    serverFehler: String,
    meldungZustand: MutableState<String?>,
    nichtGesendet: String,
    sendet: MutableState<Boolean>,
) {
    // A returned thread is applied even when ok is false, and the client list is reloaded on every
    // successful reply.
    sitzung.klientenMeSenden(zeile, inhalt).fold(
        onSuccess = { (ergebnis, faden) ->
            // Antwort und Faden kommen aus einer Abfrage.
            faden?.let { fadenZustand.value = it }
            if (ergebnis.ok) {
                satz.value = ergebnis.meldung.ifBlank { null }
                // Only cleared when ok, so text the server rejected stays in the field.
                text.value = ""
            } else meldungZustand.value = ergebnis.meldung.ifBlank { serverFehler }
            // Die Klientenliste frisch holen.
            sitzung.klienten()
        },
        onFailure = { e ->
            meldungZustand.value = if (e.ohneNetz()) nichtGesendet else serverFehler
        },
    )
    // Cleared after both branches, so sending can be retried after any outcome.
    sendet.value = false
}
