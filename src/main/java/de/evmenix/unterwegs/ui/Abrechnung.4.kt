/*
 * Sends a billing action to the server from a coroutine and writes the outcome into Compose state
 * values: a message, an error text and an updated month copied into the data object. The sending
 * flag keeps a second call from starting while one is running. The small helpers around it only
 * read or write a single state value.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

private fun fachkraftValue(state: MutableState<Fachkraft?>): Fachkraft? = state.value

private fun intValue(state: MutableState<Int>): Int = state.value

private fun setIntValue(state: MutableState<Int>, wert: Int) {
    state.value = wert
}

private fun jsonValue(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}

private fun satzValue(state: MutableState<String?>): String? = state.value

private fun fehlerValue(state: MutableState<String?>): String? = state.value

private fun meldungValue(state: MutableState<String?>): String? = state.value

private fun bestaetigtValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBestaetigt(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}

private fun sichtbarValue(state: MutableState<Boolean>): Boolean = state.value

private fun setSichtbar(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}

private fun offenValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setOffen(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}

private fun bezugValue(state: MutableState<Bezug?>): Bezug? = state.value

private fun sendetValue(state: MutableState<Boolean>): Boolean = state.value

private fun setSendet(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}

private fun zaehlerValue(state: MutableState<Int>): Int = state.value

private fun setZaehler(state: MutableState<Int>, wert: Int) {
    state.value = wert
}

/** Schickt eine Abrechnungs-Aktion an den Server, zeigt Meldung oder Fehler an und
 *  übernimmt einen mitgelieferten Monatsstand. */
internal fun monatsabrechnungTun(
    scope: CoroutineScope,
    sendet: MutableState<Boolean>,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    sitzung: Sitzung,
    fuer: MutableState<Fachkraft?>,
    daten: MutableState<JSONObject?>,
    netzText: String,
    serverFehler: String,
    pfad: String,
    inhalt: JSONObject,
) {
    // A call made while a request is still running returns at once, so the same action cannot be
    // sent twice.
    if (sendet.value) return
    sendet.value = true
    // The old message and error are cleared first, so only the result of this request is shown.
    satz.value = null
    fehler.value = null
    scope.launch {
        // Ist eine Fachkraft gewählt, geht ihre Nummer mit.
        val für = fuer.value
        // The number is written into the caller's own inhalt object, which keeps the fk key after
        // this call.
        if (für != null) inhalt.put("fk", für.fk)
        sitzung.schicken(pfad, inhalt)
            .onSuccess {
                // The ok flag decides whether meldung appears as the message or as the error.
                if (it.ok) satz.value = it.meldung else fehler.value = it.meldung
                // Ein mitgelieferter Stand ersetzt den Monat in einer Kopie der Daten, damit sich der
                // Zustand ändert.
                it.stand?.let { stand -> daten.value = JSONObject(daten.value?.toString() ?: "{}").put("monat", stand) }
                sitzung.kachelnLaden()
            }
            .onFailure { fehler.value = if (it.ohneNetz()) netzText else serverFehler }
        // This runs after success or failure, which allows the next call again.
        sendet.value = false
    }
}

/** Erhöht den Zähler um eins. */
private fun zaehlerErhoehen(state: MutableState<Int>) {
    // At Int.MAX_VALUE the sum wraps around to Int.MIN_VALUE.
    state.value = state.value + 1
}
