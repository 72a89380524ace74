/*
 * Key-event callback that calls onZu once when Escape is released.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Escape schließt das Blatt, sobald die Taste losgelassen wird. */
internal class EscapeKeyHandler(private val onZu: () -> Unit) : (KeyEvent) -> Boolean {
  override fun invoke(taste: KeyEvent): Boolean {
    // Matching only KeyUp fires onZu once per press, not on both key down and key up.
    return if (taste.key == Key.Escape && taste.type == KeyEventType.KeyUp) {
      onZu()
      // Returning true consumes the event; other keys return false and pass on.
      true
    } else false
  }
}
