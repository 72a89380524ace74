/*
 * Clears the stored moderator link, then connects with l while laeuft marks the call as running.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun moderatorAnmelden(
    sitzung: Sitzung,
    l: String,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    sitzung.moderatorLink = null
    laeuft.value = true
    // The result is stored as is, so a null result also clears an earlier message.
    fehler.value = sitzung.moderatorVerbinden(l)
    laeuft.value = false
}
