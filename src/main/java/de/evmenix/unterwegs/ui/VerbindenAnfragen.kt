/*
 * Sends code, familie and the selected person id to meVerbinden, storing the returned number and a
 * waiting status, or the failure message.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun verbindenAnfragen(
    sitzung: Sitzung,
    code: String,
    familie: String,
    laeuft: MutableState<Boolean>,
    person: MutableIntState,
    anfrage: MutableIntState,
    stand: MutableState<String?>,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    // person.intValue can be 0 when verbindenScannen preselected nobody, and it is passed on
    // unchanged.
    sitzung.meVerbinden(code, familie, person.intValue)
        .onSuccess {
            anfrage.intValue = it
            // stand is set only on success, and an earlier fehler value is kept.
            stand.value = "wartet"
        }
        .onFailure { fehler.value = it.message }
    laeuft.value = false
}
