/*
 * Posts the values in am, wie and ergebnis, read once at call time, to the contact path of this
 * spf entry. On an ok reply the server message goes to onFertig; otherwise it goes into fehler.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Dokumentiert einen Kontakt im Bereich SPF mit Zeitpunkt, Art und Ergebnis.
 */
internal suspend fun kontaktSenden(
    sitzung: Sitzung,
    kontakt: DokuSeite.Kontakt,
    am: MutableState<String>,
    wie: MutableState<String>,
    ergebnis: MutableState<String>,
    onFertig: (String) -> Unit,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>
) {
    val erg = sitzung.schicken(
        "doku/spf/${kontakt.id}/kontakt",
        JSONObject()
            .put("am", am.value)
            .put("wie", wie.value)
            .put("ergebnis", ergebnis.value)
    )
    erg.onSuccess { e ->
        if (e.ok) onFertig(e.meldung) else fehler.value = e.meldung
    }
    // Network loss and other errors map to the two supplied texts via ohneNetz.
    erg.onFailure { fehlerFall ->
        fehler.value = if (ohneNetz(fehlerFall)) keinNetz else serverFehler
    }
    // Clears the sending flag after either outcome.
    sendet.value = false
}
