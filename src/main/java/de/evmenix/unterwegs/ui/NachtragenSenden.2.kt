/*
 * Sends the catch-up sheet for one file to the server, then either reports an error through the
 * shared states or hands an optional follow-up sheet and the server message to the caller.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/** Schickt das Nachtragen-Blatt ab und geht bei Erfolg weiter, gegebenenfalls
 * ins neu angelegte Blatt. Bei Fehlern wird die passende Meldung gesetzt. */
internal suspend fun nachtragenSenden(
    sitzung: Sitzung,
    inhalt: JSONObject?,
    akte: String,
    fehler: MutableState<String>,
    name: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
    onWeiter: (DokuSeite?, String) -> Unit,
) {
    // A reply with ok false shows the server message, while a failed call shows the no-network or
    // server-error text, depending on ohneNetz.
    sitzung.schicken("nachtragen/" + akte, inhalt!!).fold(
        onSuccess = { ergebnis ->
            if (!ergebnis.ok) fehler.value = ergebnis.meldung
            else {
                val stand = ergebnis.stand
                // A new sheet is built only when blatt is true and termin is positive; termin 0 or
                // a missing stand gives null.
                val neuBlatt = if (stand != null && stand.optBoolean("blatt") && stand.optInt("termin") > 0)
                    DokuSeite.Blatt(stand.optString("bereich"), stand.optInt("termin"), name.value) else null
                onWeiter(neuBlatt, ergebnis.meldung)
            }
        },
        onFailure = { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler },
    )
    // Runs after either outcome of fold, so sendet is cleared on success and on failure.
    sendet.value = false
}
