package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Schickt den Status eines [DokuSeite.Ausfall] an den Server. Gelingt das,
 * erhält [onFertig] die Meldung des Servers, sonst landet sie in [fehler].
 */
internal suspend fun ausfallSenden(
    sitzung: Sitzung,
    ausfall: DokuSeite.Ausfall,
    inhalt: JSONObject,
    onFertig: (String) -> Unit,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>
) {
    // The path is built from the page's bereich and id. inhalt is sent exactly as given.
    val ergebnis = sitzung.schicken(
        "doku/${ausfall.bereich}/${ausfall.id}/status",
        inhalt
    )
    ergebnis.onSuccess { erg ->
        if (erg.ok) onFertig(erg.meldung)
        else fehler.value = erg.meldung
    }
    ergebnis.onFailure { fehlerFall ->
        fehler.value = if (ohneNetz(fehlerFall)) keinNetz else serverFehler
    }
    // This runs after either branch, so the sending flag clears on success and on failure alike.
    sendet.value = false
}
