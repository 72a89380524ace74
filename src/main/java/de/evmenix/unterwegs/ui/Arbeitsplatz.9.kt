/*
 * Renders one neighbouring appointment as a single accessibility node. The main line comes from
 * the caller's format resource `wort`, with the travel text appended when it is known; a warning
 * line follows only when the gap is tight.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Nachbar
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.warnen
import kotlin.math.max
import kotlin.math.round as rint

// Eine Zeile zu einem benachbarten Termin: Zeit und Titel, dazu die Fahrt,
// falls bekannt; ist der Abstand knapp, folgt darunter ein Warnhinweis.
@Composable
internal fun NachbarZeile(wort: Int, n: Nachbar) {
    // Travel text appears only when both distance and minutes are present. Rounded distance is
    // raised to at least 1, so 0.3 km shows as 1.
    val fahrt = if (n.km != null && n.minuten != null) {
        stringResource(R.string.vt_fahrt, n.minuten, max(1, rint(n.km).toInt()))
    } else {
        null
    }
    // Merging descendants lets screen readers announce both lines as one item.
    Column(Modifier.semantics(mergeDescendants = true) {}) {
        Text(
            listOfNotNull(stringResource(wort, n.zeit, n.titel), fahrt).joinToString(" \u00b7 "),
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A gap of zero or less uses its own message without a number.
        if (n.knapp) {
            Text(
                if (n.dazwischen <= 0) stringResource(R.string.vt_knapp_null)
                else stringResource(R.string.vt_knapp, n.dazwischen),
                color = warnen,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
