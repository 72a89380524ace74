/*
 * Key callback for the congratulation sheet: releasing Escape cancels by passing null to onFertig
 * and consumes the event, while any other key returns false.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Tasten-Handler des Blatts: Esc = abbrechen.
private class GratulierenBlattTastenHandler(
    private val onFertig: (String?) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // The KeyDown of Escape is not consumed; only the KeyUp cancels.
        return if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            onFertig(null)
            true
        } else {
            false
        }
    }
}
