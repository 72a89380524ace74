/*
 * Shows a task page that loads the session's task list when first displayed and again on a reload
 * action, and lets each task's status be changed. Five remembered MutableState holders are created
 * in AufgabenSeite and passed by reference to the helpers, which write them through small setter
 * wrappers. laden sets the loading flag around the fetch. stand sends a status change, replaces
 * the list when the server returns one, and then either remembers the task or shows a message. The
 * error texts are resolved in AufgabenSeite because stringResource can only be called during
 * composition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Aufgabe
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.aufgabenAus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AufgabenSeite(
    sitzung: Sitzung,
    innen: PaddingValues,
    onWahl: (Unterseite) -> Unit,
) {
    val liste = remember { mutableStateOf<List<Aufgabe>?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val meldung = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val zuletzt = remember { mutableStateOf<Aufgabe?>(null) }
    val laedt = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)

    // Beim ersten Öffnen die Liste laden.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the page enters composition and is not
        // restarted on recomposition.
        laden(sitzung, laedt, liste, fehler, keinNetz, serverFehler)
    }
    Seite(
        innen,
        getLaedt(laedt) && getListe(liste) != null,
        { aufgabeSeiteKlick(scope, sitzung, laedt, liste, fehler, keinNetz, serverFehler) },
    ) {
        aufgabenSeiteInhalt(liste, fehler, meldung, zuletzt, { aufgabe, neu ->
            stand(scope, sitzung, liste, zuletzt, meldung, keinNetz, serverFehler, aufgabe, neu)
        }, onWahl)
    }
}

private fun getListe(state: MutableState<List<Aufgabe>?>): List<Aufgabe>? = state.value

private fun getFehler(state: MutableState<String?>): String? = state.value

private fun getMeldung(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value

private fun getZuletzt(state: MutableState<Aufgabe?>): Aufgabe? = state.value

private fun getLaedt(state: MutableState<Boolean>): Boolean = state.value

private fun setLaedt(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

private fun setListe(state: MutableState<List<Aufgabe>?>, z: List<Aufgabe>?) {
    state.value = z
}

private fun setFehler(state: MutableState<String?>, z: String?) {
    state.value = z
}

private fun setMeldung(state: MutableState<Pair<Boolean, String>?>, z: Pair<Boolean, String>?) {
    state.value = z
}

private fun setZuletzt(state: MutableState<Aufgabe?>, z: Aufgabe?) {
    state.value = z
}

// Lädt die Liste neu — beim ersten Öffnen wie bei „Neu laden".
private suspend fun laden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    liste: MutableState<List<Aufgabe>?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
) {
    setLaedt(laedt, true)
    // On success the list is replaced and any old error cleared; on failure the previous list
    // stays visible and only the error text is set, using keinNetz when ohneNetz accepts the
    // exception.
    sitzung.aufgaben()
        .onSuccess {
            setListe(liste, it)
            setFehler(fehler, null)
        }.exceptionOrNull()
        ?.let {
            setFehler(fehler, if (ohneNetz(it)) keinNetz else serverFehler)
        }
    setLaedt(laedt, false)
}

// Setzt den Stand einer Aufgabe; eine erfolgreich erledigte Aufgabe wird als zuletzt erledigt gemerkt,
// sonst erscheint die Rückmeldung des Servers.
private fun stand(
    scope: CoroutineScope,
    sitzung: Sitzung,
    liste: MutableState<List<Aufgabe>?>,
    zuletzt: MutableState<Aufgabe?>,
    meldung: MutableState<Pair<Boolean, String>?>,
    keinNetz: String,
    serverFehler: String,
    aufgabe: Aufgabe,
    neu: String,
) {
    scope.launch {
        val result = sitzung.aufgabeStand(aufgabe.id, neu)
        result
            .onSuccess { ergebnis ->
                ergebnis.stand?.let { setListe(liste, aufgabenAus(it)) }
                // For example, ok with neu "erledigt" stores the task and clears the message; ok
                // with any other status clears zuletzt and shows (true, server text); not ok shows
                // (false, server text).
                setZuletzt(zuletzt, if (ergebnis.ok && neu == "erledigt") aufgabe else null)
                setMeldung(meldung, if (ergebnis.ok && neu == "erledigt") null else Pair(ergebnis.ok, ergebnis.meldung))
            }.exceptionOrNull()
            ?.let { e ->
                setMeldung(meldung, Pair(false, if (ohneNetz(e)) keinNetz else serverFehler))
            }
    }
}

private fun aufgabeSeiteKlick(
    scope: CoroutineScope,
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    liste: MutableState<List<Aufgabe>?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
) {
    // The load runs in the composition-bound scope, so it is cancelled when the page leaves
    // composition.
    scope.launch {
        laden(sitzung, laedt, liste, fehler, keinNetz, serverFehler)
    }
}
