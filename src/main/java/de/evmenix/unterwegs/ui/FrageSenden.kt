/*
 * Marks one question in the umg area done on the server and, on an ok reply, moves on to its Blatt
 * page; a not-ok reply or a failed call puts a message into fehler instead.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Markiert eine Frage im Bereich Umgebung als erledigt und öffnet danach
 * das zugehörige Blatt.
 */
internal suspend fun frageSenden(
    sitzung: Sitzung,
    frage: DokuSeite.Frage,
    onWeiter: (DokuSeite) -> Unit,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>
) {
    val ergebnis = sitzung.schicken(
        "doku/umg/${frage.id}/status",
        JSONObject().put("status", "done")
    )
    ergebnis.onSuccess { erg ->
        if (erg.ok) {
            onWeiter(DokuSeite.Blatt(frage.bereich, frage.id, frage.titel))
        } else {
            fehler.value = erg.meldung
        }
    }
    // A failed call shows only one of the two supplied texts, picked by ohneNetz.
    ergebnis.onFailure { fehlerFall ->
        fehler.value = if (ohneNetz(fehlerFall)) keinNetz else serverFehler
    }
    // Reached after both outcomes, so the sending flag clears after success and failure alike.
    sendet.value = false
}
