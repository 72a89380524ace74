package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.MeScan
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readScan(state: MutableState<MeScan?>): MeScan? = state.value

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readText(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setEnabled(state: MutableState<Boolean>, wert: Boolean) { state.value = wert }

/** Verarbeitet einen gescannten Inhalt: fremde Codes werden markiert, sonst im Hintergrund ausgewertet. */
internal fun verarbeiteScan(
    scope: CoroutineScope,
    fehler: MutableState<String?>,
    ergebnis: MutableState<MeScan?>,
    stand: MutableState<String?>,
    anfrage: MutableIntState,
    scanInhalt: MutableState<String?>,
    sitzung: Sitzung,
    familie: String,
    laeuft: MutableState<Boolean>,
    ziel: MutableIntState,
    inhalt: String,
) {
    // Clears the previous scan's error, result and status first, so a rejected code never shows
    // an older outcome.
    fehler.value = null
    ergebnis.value = null
    stand.value = null
    // Each new scan resets the request id to zero.
    anfrage.intValue = 0
    // Only content starting with "FLME1." is decrypted. Anything else sets "fremd" and leaves
    // scanInhalt at its previous value.
    if (!inhalt.startsWith("FLME1.")) { fehler.value = "fremd"; return }
    scanInhalt.value = inhalt
    // Decryption runs in scope, and its results arrive later through the passed states.
    scope.launch {
        verbindenScannen(sitzung, inhalt, familie, laeuft, ergebnis, ziel, fehler)
    }
}

/** Blendet den Dialog ein. */
private fun showDialog(show: MutableState<Boolean>) {
    setEnabled(show, true)
}
