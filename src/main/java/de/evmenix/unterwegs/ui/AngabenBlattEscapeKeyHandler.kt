package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Bricht das Blatt ab, sobald die Escape-Taste losgelassen wird, und verbraucht das Ereignis
// dann. Nur das Loslassen zählt, nicht der Druck, damit ein Tastendruck nicht zweimal auslöst.

class AngabenBlattEscapeKeyHandler(
    private val onAbbrechen: () -> Unit,
) : (KeyEvent) -> Boolean {

    /**
     * Returns true only for an Escape release, which marks the event as handled.
     */
    override fun invoke(e: KeyEvent): Boolean {
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            onAbbrechen()
            return true
        }
        // Any other key, and the Escape press itself, stays unhandled so other key handlers still
        // see it.
        return false
    }
}
