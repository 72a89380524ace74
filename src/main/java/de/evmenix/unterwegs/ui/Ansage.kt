/*
 * Ansage carries the last batch of newly arrived entries plus a counter that Ankunft.stand raises
 * for each non-empty batch. NachrichtenAnsage reads that state from the Ankunft and shows a card
 * at the bottom for FRIST_MS after each new number, then hides it again. The card therefore lasts
 * as long as the entries remain collectable through nimm.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.tinte
import kotlinx.coroutines.delay

/** Letzte Meldung neu eingegangener Einträge. */
data class Ansage(
    /** Zählt mit jeder Meldung hoch. */
    val nummer: Int,
    /** Die neu eingegangenen Einträge. */
    val neu: List<Eingang>,
)

/**
 * Zeigt die letzte [Ansage] der [ankunft] unten auf der Seite, so lange, wie ihre Einträge
 * abholbar bleiben; Screenreader lesen sie vor.
 */
@Composable
internal fun BoxScope.NachrichtenAnsage(ankunft: Ankunft) {
    val ansage = ankunft.ansage
    var zeigen by remember { mutableStateOf(false) }
    /**
     * Keyed on the counter: a new announcement cancels the running delay and starts over, so one
     * arriving at 1500 ms stays visible a full 2000 ms from then.
     */
    LaunchedEffect(ansage.nummer) {
        // Number 0 is the empty initial Ansage of Ankunft, so nothing is shown at start.
        if (ansage.nummer == 0) return@LaunchedEffect
        zeigen = true
        delay(Ankunft.FRIST_MS)
        zeigen = false
    }
    if (!zeigen) return
    /**
     * The polite live region lets screen readers read the text out when it appears, without
     * interrupting.
     */
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(16.dp)
            .background(tinte, kartenForm)
            .padding(12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        ansage.neu.forEach {
            Text(
                stringResource(R.string.neue_nachricht_von, it.name) + ": " + it.text,
                color = karte,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
