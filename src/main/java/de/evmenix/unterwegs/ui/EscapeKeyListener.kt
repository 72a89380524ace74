package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Bricht beim Loslassen der Escape-Taste ab und meldet das Ereignis als verbraucht.
internal class EscapeKeyListener(private val onAbbrechen: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * Only the Escape key-up aborts and consumes the event.
     */
    override fun invoke(e: KeyEvent): Boolean {
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            onAbbrechen()
            return true
        }
        // All other events return false, including the Escape key-down, so other handlers still
        // receive them.
        return false
    }
}
