package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/// Schickt einen Vorgang an den Server. Bei Erfolg wird die Meldung
/// für den Kalender gesetzt, der Kalender neu geladen und zurück-
/// gesprungen; lehnt der Server ab, steht seine Meldung als Fehler
/// auf der Seite. Scheitert der Aufruf, entscheidet die Art des
/// Fehlers zwischen "kein Netz" und "Serverfehler".
suspend fun schickenUndZurueck(
    sitzung: Sitzung,
    pfad: String,
    inhalt: JSONObject,
    onZurueck: () -> Unit,
    loeschenFehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
) {
    // A rejection with ok false still arrives in onSuccess; only a thrown error from schicken ends
    // up in onFailure.
    sitzung.schicken(pfad, inhalt)
        .onSuccess { ergebnis ->
            if (!ergebnis.ok) {
                // On rejection the page stays open and nothing is reloaded.
                loeschenFehler.value = ergebnis.meldung
            } else {
                // The order matters: store the message, reload, then leave. onZurueck runs only
                // after kalenderNeu has returned.
                sitzung.kalenderMeldung = ergebnis.meldung
                sitzung.kalenderNeu()
                onZurueck()
            }
        }
        .onFailure { e ->
            loeschenFehler.value = if (e.ohneNetz()) keinNetz else serverFehler
        }
}
