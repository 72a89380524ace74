package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Schickt einen nachgetragenen Termin an den Server. Gelingt das, geht es
 * ohne neue Seite mit der Meldung des Servers weiter.
 */
internal suspend fun nachtragenSenden(
    sitzung: Sitzung,
    inhalt: JSONObject?,
    onWeiter: (DokuSeite?, String) -> Unit,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>
) {
    // inhalt must not be null here. A null throws before any request and skips everything below.
    val ergebnis = sitzung.schicken("termine", inhalt!!)
    ergebnis.onSuccess { erg ->
        if (erg.ok) onWeiter(null, erg.meldung)
        else fehler.value = erg.meldung
    }
    ergebnis.onFailure { fehlerFall ->
        fehler.value = if (ohneNetz(fehlerFall)) keinNetz else serverFehler
    }
    sendet.value = false
}
