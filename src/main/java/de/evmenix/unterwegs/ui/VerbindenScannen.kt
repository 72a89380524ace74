/*
 * Checks scanned inhalt against familie through mePruefen, keeps the scan and preselects a person
 * id, or stores the failure message in fehler.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.MeScan
import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun verbindenScannen(
    sitzung: Sitzung,
    inhalt: String,
    familie: String,
    laeuft: MutableState<Boolean>,
    scanState: MutableState<MeScan?>,
    personState: MutableIntState,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    // On failure, scanState and personState keep their previous values.
    sitzung.mePruefen(inhalt, familie)
        .onSuccess { scan ->
            scanState.value = scan
            // Erste passende Person vorauswaehlen, sonst die einzige, sonst keine.
            personState.intValue = scan.personen.firstOrNull { it.passt == "ja" }?.id
                ?: scan.personen.singleOrNull()?.id ?: 0
        }
        .onFailure { fehler.value = it.message }
    laeuft.value = false
}
