/*
 * Passes the request's fall to sitzung.modAntwort with false, then increments neu.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState

import de.evmenix.unterwegs.daten.ModAnfrage
import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun moderationAblehnen(sitzung: Sitzung, anfrage: ModAnfrage, neu: MutableIntState) {
    sitzung.modAntwort(anfrage.fall, false)
    // This runs only if modAntwort returns without throwing, and it signals readers of neu.
    neu.intValue += 1
}
