package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Neuerungen
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

/**
 * Zeigt alle noch offenen Versionen mit ihren Einzelaenderungen — bei mehreren
 * jeweils mit Versionsnummer, damit erkennbar bleibt, welches Feature zu welchem
 * Update gehoert. Darunter zufaellig einer der lockeren Begleitsaetze.
 * Bestaetigen oder Abbrechen setzen beides dasselbe: "gesehen" (→ [Neuerungen.gesehen]).
 */
@Composable
fun NeuerungenFenster(neuerungen: Neuerungen) {
    val offen = neuerungen.offen
    // An empty list shows no dialog at all, and it also protects first() and last() below, which
    // would throw on an empty list.
    if (offen.isEmpty()) return

    // Der lockere Begleitsatz — neu gewaehlt nur, wenn sich die offenen Versionen aendern.
    val saetze = stringArrayResource(R.array.nf_saetze)
    // random() throws on an empty array, so nf_saetze needs at least one entry.
    val satz = remember(offen) { saetze.random() }

    // Titel des Fensters, zugleich paneTitle fuer Bedienungshilfen.
    val titel = stringResource(R.string.nf_titel)

    // The subtitle range follows list order: first entry as start, last as end. With one version
    // both are the same and only erste is used.
    val erste = offen.first().name
    val letzte = offen.last().name
    val mehrere = offen.size > 1

    val untertitel =
        if (mehrere) stringResource(R.string.nf_installiert_seit, erste, letzte)
        else stringResource(R.string.nf_installiert, erste)

    // Eine lange Liste soll scrollen statt das Fenster sprengen: begrenzt auf die
    // Haelfte der Bildschirmhoehe.
    val bildschirmHoehe = LocalConfiguration.current.screenHeightDp.dp
    // Example: a 800.dp high screen caps the list at 400.dp.
    val maxHoehe = bildschirmHoehe * 0.5f

    AlertDialog(
        // Abbrechen = Bestaetigen (→ gesehen).
        onDismissRequest = { neuerungen.gesehen() },
        // Expliziter Touch-Bereich (>= 48.dp).
        confirmButton = {
            TextButton(
                onClick = { neuerungen.gesehen() },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.nf_haken)) }
        },
        // Esc bestaetigt wie Abbrechen.
        modifier = Modifier
            .semantics { paneTitle = titel }
            .onPreviewKeyEvent {
                // Nur KeyUp konsumieren.
                if (it.key == Key.Escape && it.type == KeyEventType.KeyUp) {
                    neuerungen.gesehen()
                    // Returning true consumes the KeyUp, so gesehen() runs once per Escape press;
                    // KeyDown falls through to false.
                    true
                } else {
                    false
                }
            },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    titel,
                    style = MaterialTheme.typography.headlineSmall,
                    color = tinte,
                    // Fuer Bedienungshilfen als Ueberschrift markiert.
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    untertitel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tinteLeise,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHoehe)
                        // Scrollt die Liste, bleibt der Begleitsatz unten sichtbar; passt
                        // alles hinein, dehnt sich das Fenster nur so weit.
                        .verticalScroll(rememberScrollState()),
                ) {
                    offen.forEachIndexed { index, version ->
                        if (mehrere) {
                            // A single version is already named in the subtitle, so version
                            // headers appear only when there are several.
                            Text(
                                stringResource(R.string.nf_version, version.name),
                                style = MaterialTheme.typography.labelMedium,
                                color = tinteLeise,
                                // Versionszeile als Ueberschrift.
                                modifier = Modifier
                                    .padding(top = if (index == 0) 0.dp else 14.dp)
                                    .semantics { heading() },
                            )
                        }
                        // i restarts at 0 for each version, so a divider never sits above a
                        // version's first item or between two versions, only between items of the
                        // same version.
                        version.punkte.forEachIndexed { i, punkt ->
                            // Haarlinie zwischen den Einzelaenderungen.
                            if (i > 0) HorizontalDivider(thickness = 1.dp, color = trennlinie)
                            // Vertikales Polster je Einzelaenderung.
                            Text(
                                punkt,
                                style = MaterialTheme.typography.bodyMedium,
                                color = tinte,
                                modifier = Modifier.padding(vertical = 10.dp),
                            )
                        }
                    }
                }
                // Der lockere Begleitsatz — darf umbrechen.
                Text(satz, style = MaterialTheme.typography.bodyMedium, color = tinte)
            }
        },
    )
}
