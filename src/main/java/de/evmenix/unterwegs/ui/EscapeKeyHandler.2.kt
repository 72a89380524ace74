package de.evmenix.unterwegs.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Escape ruft beim Loslassen der Taste [zu] auf und gilt dann als verarbeitet.
 */
internal fun Modifier.escapeSchliesst(zu: () -> Unit): Modifier =
    onPreviewKeyEvent { e: KeyEvent ->
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            // Only the release triggers; the Escape press itself returns false and passes on.
            zu()
            // Returning true keeps the release from reaching the focused element.
            true
        } else {
            false
        }
    }
