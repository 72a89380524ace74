/*
 * Loads the contact lists from the server, either awaited through jugendamtLaden or started in the
 * background by jugendamtAktualisieren. Both end in jugendamtSeiteLaden, which sets the loading
 * flag, fills both lists on success and sets an error text on failure.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Die Liste laden.
internal suspend fun jugendamtLaden(
    sitzung: Sitzung, laedt: MutableState<Boolean>,
    meine: MutableState<List<JaKontakt>?>, aemter: MutableState<List<JaAmt>>,
    fehler: MutableState<String?>, keinNetz: String, serverFehler: String
) {
    jugendamtSeiteLaden(sitzung, laedt, meine, aemter, fehler, keinNetz, serverFehler)
}

// GET jugendamt: die eigenen Kontakte und die der Ämter. Ein Fehlschlag lässt die Listen stehen.
private suspend fun jugendamtSeiteLaden(
    sitzung: Sitzung, laedt: MutableState<Boolean>,
    meine: MutableState<List<JaKontakt>?>, aemter: MutableState<List<JaAmt>>,
    fehler: MutableState<String?>, keinNetz: String, serverFehler: String
) {
    // laedt is true during the request and set false after either outcome.
    laedt.value = true
    sitzung.lesen("jugendamt")
        .onSuccess {
            jugendamtSeiteLesen(meine, aemter, it)
            // A successful load clears any earlier error text.
            fehler.value = null
        }
        .onFailure { fehler.value = if (ohneNetz(it)) keinNetz else serverFehler }
    laedt.value = false
}

// Ziehen zum Neuladen: lädt im Hintergrund und kehrt sofort zurück.
internal fun jugendamtAktualisieren(
    scope: CoroutineScope, sitzung: Sitzung, laedt: MutableState<Boolean>,
    meine: MutableState<List<JaKontakt>?>, aemter: MutableState<List<JaAmt>>,
    fehler: MutableState<String?>, keinNetz: String, serverFehler: String
) {
    // The caller gets no result, and the outcome shows only through laedt, meine, aemter and
    // fehler.
    scope.launch { jugendamtLaden(sitzung, laedt, meine, aemter, fehler, keinNetz, serverFehler) }
}
