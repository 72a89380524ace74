/*
 * Builds the content of a sheet for back-filling entries: a header row with a title and a cancel
 * button sits above NachtragenSeite, inside a column that catches Escape. Every way of leaving the
 * sheet calls navigate(null) first. When NachtragenSeite reports completion, the callback closes
 * the sheet, stores the message on the session, starts a calendar reload in the caller's scope and
 * then opens the chosen target page, if there is one.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun NachtragenBlatt(
    sitzung: Sitzung,
    nachtragen: DokuSeite.Nachtragen,
    fachkraft: Fachkraft?,
    scope: CoroutineScope,
    navigate: (DokuSeite?) -> Unit,
) {
    // Escape schließt das Tuch, bevor die Taste den Inhalt erreicht.
    Column(
        Modifier.onPreviewKeyEvent {
            // Only the key-up event is consumed; key-down returns false, so it still reaches the
            // children.
            if (it.key == Key.Escape && it.type == KeyEventType.KeyUp) {
                navigate(null)
                true
            } else {
                false
            }
        }
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f) the title takes the leftover width, so the cancel button keeps its
            // natural size at the end of the row.
            BlattTitel(stringResource(R.string.dk_nachtragen), fachkraft, Modifier.weight(1f))
            // The 48 dp minimum height keeps the button a comfortable touch target.
            TextButton(onClick = { navigate(null) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.abbrechen))
            }
        }
        NachtragenSeite(sitzung, nachtragen, PaddingValues(0.dp)) { ziel, satz ->
            // Tuch schließen, Meldung übernehmen und speichern, dann ggf. weiter zur gewählten Seite
            navigate(null)
            // Set before the reload starts, so the calendar shows the message with the new entry.
            sitzung.kalenderMeldung = satz
            // launch returns at once, so the navigation below runs before the reload has finished.
            scope.launch { kalenderNeuLaden(sitzung) }
            // A null target only closes the sheet; otherwise the chosen page opens next.
            if (ziel != null) {
                navigate(ziel)
            }
        }
    }
}
