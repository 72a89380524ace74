package de.evmenix.unterwegs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Ruft beim Verlassen der Komposition [onErledigt] mit `null` auf.
 */
@Composable
internal fun <T> OnDisposeEffect(onErledigt: (T?) -> Unit) {
    // Keyed on Unit, the effect never restarts, so null arrives once.
    DisposableEffect(Unit) { onDispose { onErledigt(null) } }
}
