package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Escape als Rückweg.
 *
 * Es hängt am Auslösen (KeyUp), nicht am Niederdrücken; nur dann wird das
 * Ereignis verbraucht.
 */
private class EscapeTaste(private val zu: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * The Escape KeyDown and every other key return false, so zu runs once per press.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) { zu(); true } else false
}
