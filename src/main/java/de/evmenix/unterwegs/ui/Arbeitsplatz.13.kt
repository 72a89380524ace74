/*
 * Loads a task by id from the session and hands every state holder to AufgabeSeiteInhalt for
 * display. Loading runs once per id and again whenever Seite calls its refresh callback. A failed
 * load keeps any task already shown and sets an error text that depends on whether the network was
 * missing.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.AufgabeGanz
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.launch

/** Aufgabe anzeigen. Sie wird vom Server geladen; ohne Netz wird das erklärt, statt
    nichts zu zeigen. */
@Composable
fun AufgabeSeite(
    sitzung: Sitzung,
    id: Int,
    innen: PaddingValues,
    onFertig: () -> Unit,
) {
    val ganz = remember { mutableStateOf<AufgabeGanz?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val ergebnis = remember {
        mutableStateOf<Pair<Boolean, String>?>(null)
    }
    // Die Antwort überlebt den Schirmwechsel.
    val eingabe = rememberSaveable { mutableStateOf("") }
    val laedt = remember { mutableStateOf(false) }
    val laeuft = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both texts are resolved here during composition, because stringResource is composable and
    // cannot be called inside the coroutine that runs laden.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    suspend fun laden() {
        laedt.value = true
        // Success clears any earlier error, but failure leaves ganz untouched.
        sitzung.aufgabe(id).fold(
            onSuccess = {
                ganz.value = it
                fehler.value = null
            },
            onFailure = {
                fehler.value = if (it.ohneNetz()) keinNetz else serverFehler
            },
        )
        laedt.value = false
    }
    // Keyed on id, so a new id cancels the running load and starts another.
    LaunchedEffect(id) { laden() }
    // The second argument is true only while a reload runs over an already loaded task, and it
    // stays false during the first load while ganz is null.
    Seite(
        innen,
        laedt.value && ganz.value != null,
        { scope.launch { laden() } },
    ) {
        AufgabeSeiteInhalt(context, scope, sitzung, id, onFertig, keinNetz, serverFehler, eingabe, ergebnis, fehler, ganz, laeuft)
    }
}
