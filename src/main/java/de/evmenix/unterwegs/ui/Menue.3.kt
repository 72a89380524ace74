/*
 * Builds a full-screen settings pane in Compose: a fixed header wired to the back callback and
 * focus requester, above a scrolling column of cards. Rows share the session, and one card hands a
 * navigation target to the caller's onZiel instead of navigating itself.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt

@Composable
internal fun EinstellungenSeite(
    sitzung: Sitzung,
    requester: FocusRequester,
    onZiel: (Ziel) -> Unit,
    onZurueck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so the same text serves both the header and the pane title announced by
    // accessibility services.
    val titel = stringResource(R.string.menue_einstellungen)
    // Background comes before the insets padding, so it fills behind the system bars while the
    // content stays inside the safe area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(flaecheGefuellt)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .semantics { paneTitle = titel },
    ) {
        MenueKopf(
            titel,
            stringResource(R.string.menue_einstellungen_zurueck),
            requester,
            onZurueck,
        )
        // weight(1f) limits this column to the height left below the header, so only these rows
        // scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            GoogleZeile(
                sitzung,
                true,
            )
            Spacer(Modifier.height(24.dp))
            Karte {
                // remember keyed on onZiel keeps one click lambda across recompositions and makes
                // a new one only when onZiel changes.
                MenueZeile(
                    stringResource(R.string.wo_einstellungen),
                    R.drawable.ic_kachel_landkarte,
                    false,
                    onClick = remember(onZiel) { { onZiel(Ziel.StandortHinweise) } },
                )
            }
            Spacer(Modifier.height(24.dp))
            Karte { SperreSchalter(sitzung) }
            Spacer(Modifier.height(16.dp))
        }
    }
}
