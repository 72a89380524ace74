/*
 * Key handler that clears the sheet held in blatt when Escape is released and reports only that
 * event as consumed.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import org.json.JSONObject

internal class AbwesenheitEscape(
    private val blatt: MutableState<JSONObject?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Matching KeyUp alone clears the sheet once per press, while KeyDown and every other key
        // return false so they pass on.
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            blatt.value = null
            return true
        }
        return false
    }
}
