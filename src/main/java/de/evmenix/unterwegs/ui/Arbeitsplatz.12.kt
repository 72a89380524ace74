/*
 * Renders one task row with a 56dp tap target holding a 22dp circle for checking the task off,
 * beside a weighted, tappable text column that opens the task. The riegel string controls both
 * halves: when it is empty, the circle is clickable as a checkbox and drawn in tinteLeise; when it
 * is not empty, the circle has no click handler, is drawn in rand, and the riegel text appears
 * under the details. The details line is built from optional parts joined with a middle dot.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Aufgabe
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen

/**
 * onToggle and onOpen go to separate clickable areas, so tapping the circle and tapping the text
 * trigger different actions.
 */
@Composable
internal fun ColumnScope.aufgabeZeileInhalt(
    aufgabe: Aufgabe,
    onToggle: () -> Unit,
    abhaken: String,
    onOpen: () -> Unit,
) {
    // Abhaken geht nur bei Aufgaben, die nicht hinter einem Riegel hängen.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 56dp box makes the tap area larger than the 22dp circle drawn inside it; with a
        // non-empty riegel, then(Modifier) adds nothing and the box does not respond to taps.
        Box(
            Modifier
                .size(56.dp)
                .then(
                    if (aufgabe.riegel.isEmpty()) Modifier.clickable(
                        role = Role.Checkbox,
                        onClick = onToggle,
                    ).semantics(mergeDescendants = false) {
                        // With abhaken "Erledigen" and titel "Bericht", the label reads
                        // "Erledigen: Bericht".
                        contentDescription = "$abhaken: ${aufgabe.titel}"
                    } else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The border colour uses the same riegel test as the click handler, so a locked circle
            // looks different from a usable one.
            Box(
                Modifier
                    .size(22.dp)
                    .border(
                        2.dp,
                        if (aufgabe.riegel.isEmpty()) tinteLeise else rand,
                        CircleShape,
                    ),
            )
        }
        // Titel + Details öffnen beim Tippen die Aufgabe
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.weight(1f).clickable(role = Role.Button, onClick = onOpen)
                .padding(vertical = 12.dp, horizontal = 0.dp)
                .padding(end = 14.dp).semantics(mergeDescendants = true) {},
        ) {
            Text(aufgabe.titel, style = MaterialTheme.typography.titleSmall, color = tinte, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops absent parts, so separators fall only between present ones; only
            // dringend plus herkunft "Büro" yields "<dringend text> · Büro". ifBlank turns a blank
            // herkunft into null.
            val details = listOfNotNull(
                aufgabe.faellig?.let {
                    // Both branches format the due date with datumKurz and differ only in the
                    // overdue or deadline wording.
                    if (aufgabe.ueberfaellig) stringResource(R.string.af_ueberfaellig, datumKurz(it))
                    else stringResource(R.string.af_frist, datumKurz(it))
                },
                if (aufgabe.dringend) stringResource(R.string.af_dringend) else null,
                if (aufgabe.stand == "arbeit") stringResource(R.string.af_in_arbeit) else null,
                if (aufgabe.team) stringResource(R.string.af_im_team) else null,
                aufgabe.herkunft.ifBlank { null },
            ).joinToString(" · ")
            // When every part is absent, the join yields an empty string, and no empty Text is
            // emitted.
            if (details.isNotEmpty()) {
                // warnen colours the whole details line, not just the date, whenever the task is
                // overdue.
                Text(
                    details,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (aufgabe.ueberfaellig) warnen else tinteLeise,
                )
            }
            // This text appears exactly when the checkbox is inert, since both depend on riegel
            // being non-empty.
            if (aufgabe.riegel.isNotEmpty()) {
                Text(aufgabe.riegel, style = MaterialTheme.typography.bodySmall, color = tinteLeise)
            }
        }
    }
}
