/*
 * Passes the request's fall to sitzung.modAntwort with true, then increments neu.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState

import de.evmenix.unterwegs.daten.ModAnfrage
import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun moderationAnnehmen(sitzung: Sitzung, anfrage: ModAnfrage, neu: MutableIntState) {
    sitzung.modAntwort(anfrage.fall, true)
    // This runs only after modAntwort returns normally, and it notifies readers of neu.
    neu.intValue += 1
}
