package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung

// Die Liste laden.
private suspend fun jugendamtSeiteLadenAufruf(
    sitzung: Sitzung, laedt: MutableState<Boolean>,
    meine: MutableState<List<JaKontakt>>, aemter: MutableState<List<JaAmt>>,
    fehler: MutableState<String>, keinNetz: String, serverFehler: String
) {
    // Pure forwarding; loading flag, lists and error text are all set by `jugendamtSeiteLaden`.
    jugendamtSeiteLaden(sitzung, laedt, meine, aemter, fehler, keinNetz, serverFehler)
}
