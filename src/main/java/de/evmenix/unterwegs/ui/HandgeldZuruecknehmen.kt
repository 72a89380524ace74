package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Handgeld
import de.evmenix.unterwegs.daten.HgZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.hgFamilienAus
import kotlinx.coroutines.CoroutineScope

/** Nimmt eine Barzahlung zurück und übernimmt danach den neuen Stand. */
@Suppress("LongParameterList")
private suspend fun handgeldZuruecknehmen(
    sitzung: Sitzung,
    zeile: HgZeile,
    g: String,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    scope: CoroutineScope,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
) {
    // A non-numeric row id is sent as 0.
    sitzung.barZuruecknehmen(zeile.id.toIntOrNull() ?: 0, g)
        .onSuccess { r ->
            if (r.ok) {
                // On success, a message is set and any earlier error is cleared.
                satz.value = r.meldung
                fehler.value = null
            } else fehler.value = r.meldung
            // The page is refreshed whether or not the request succeeded, with the returned state
            // or null.
            handgeldSeiteNeuerStand(scope, sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend, r.stand?.hgFamilienAus())
        }
        .onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
}
