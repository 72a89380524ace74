package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Handgeld
import de.evmenix.unterwegs.daten.Sitzung

/** Lädt das Handgeldblatt. */
@Suppress("LongParameterList")
private suspend fun ladeHandgeldSeite(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
) {
    // Passes every argument unchanged to `handgeldSeiteLaden`.
    handgeldSeiteLaden(sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend)
}
