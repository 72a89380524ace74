package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Schließt beim Loslassen von Escape, nicht beim Drücken, und verbraucht das Ereignis. */
internal class EscapeSchliesser(private val schliessen: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(taste: KeyEvent): Boolean =
        if (taste.key == Key.Escape && taste.type == KeyEventType.KeyUp) {
            schliessen()
            true
        } else {
            false
        }
}
