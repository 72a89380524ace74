package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Termin

/// Nimmt einen Termin ("spf") oder Umgang ("umg") zurück. Bei Erfolg
/// wird die Meldung für den Kalender gesetzt, der Kalender neu geladen
/// und zurückgesprungen; lehnt der Server ab, steht seine Meldung als
/// Fehler auf der Seite. Scheitert der Aufruf, entscheidet die Art des
/// Fehlers zwischen "kein Netz" und "Serverfehler".
suspend fun dochNichtUndZurueck(
    sitzung: Sitzung,
    spf: Boolean,
    t: Termin,
    umgangNr: Int,
    onZurueck: () -> Unit,
    dochFehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
) {
    // spf picks both the kind and the number. t.nr is used for a Termin, umgangNr otherwise; t is
    // not read when spf is false.
    sitzung.dochNicht(
        if (spf) "spf" else "umg",
        if (spf) t.nr else umgangNr
    ).onSuccess { ergebnis ->
        if (!ergebnis.ok) {
            // On rejection the page stays open.
            dochFehler.value = ergebnis.meldung
        } else {
            // Same order as when sending: message, reload, then onZurueck.
            sitzung.kalenderMeldung = ergebnis.meldung
            sitzung.kalenderNeu()
            onZurueck()
        }
    }.onFailure { e ->
        dochFehler.value = if (e.ohneNetz()) keinNetz else serverFehler
    }
}
