/*
 * Shows a modal bottom sheet that opens fully expanded and cannot be dragged, holding a scrolling
 * column with a heading followed by caller-supplied content. The caller's onZu is called both for
 * the sheet's dismiss requests and for Escape, so the caller decides when the sheet goes away.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.tinte

/** Abrechnungs-Blatt: Titel als Überschrift, darunter der Inhalt, scrollbar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AbrechnungBlatt(titel: String, onZu: () -> Unit, inhalt: @Composable () -> Unit) {
    // With no half-open state, gestures off and no drag handle, closing goes through
    // onDismissRequest or the Escape handler below.
    ModalBottomSheet(
        onDismissRequest = onZu,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetGesturesEnabled = false,
        containerColor = grund,
        dragHandle = null,
    ) {
        // imePadding sits outside verticalScroll, so the keyboard shrinks the scroll viewport,
        // while the later padding is inside and scrolls with the content.
        Column(
            Modifier
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)
                // Escape schließt das Blatt
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyUp && e.key == Key.Escape) {
                        onZu()
                        // Returning true consumes the key-up, so focused children below do not
                        // also see it.
                        true
                    } else {
                        // Any other key passes on to focused children such as text fields.
                        false
                    }
                },
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heading semantics let accessibility services jump to the title.
            Text(
                titel,
                modifier = Modifier.semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
            )
            // Whatever inhalt emits lands directly in this column, so each of its top-level
            // elements gets the 12dp spacing too.
            inhalt()
        }
    }
}
