package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Esc schließt das geöffnete Blatt. */
private class HandgeldSeiteEscape(private val blatt: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    /**
     * Only Esc release closes the sheet and is consumed. Key-down and other keys return false.
     */
    override fun invoke(e: KeyEvent): Boolean = if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
        blatt.value = false
        true
    } else false
}
