/*
 * Passes scanned inhalt to moderatorVerbinden, with laeuft true during the call and its result in
 * fehler.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun moderatorScannen(
    sitzung: Sitzung,
    inhalt: String,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    // Unlike moderatorAnmelden, this leaves moderatorLink untouched.
    fehler.value = sitzung.moderatorVerbinden(inhalt)
    laeuft.value = false
}
