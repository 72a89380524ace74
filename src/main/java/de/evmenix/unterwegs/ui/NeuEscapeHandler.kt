/*
 * Acts as a (KeyEvent) -> Boolean function object for key callbacks, and its only effect is
 * writing the MutableState it shares with the caller.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/// Schließt den Dialog für einen neuen Termin beim Loslassen von Escape.
internal class NeuEscapeHandler(
    private val neu: MutableState<TerminNeu?>
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Escape's key-down and every other key return false and leave the state unchanged, so
        // only the release closes the dialog.
        return if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            neu.value = null
            true
        } else false
    }
}
