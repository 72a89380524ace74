/*
 * Builds the birthday tile's content from its parameters alone, holding no state of its own and
 * reporting back only through the onKnopf callback. The accent colour k.zeichen fills both the
 * sign box and the button, and both use the knopfForm shape, so the two always match.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.Kachelton
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

// Content of the birthday tile: title row with balloon sign, optional text line,
// congratulation mark and optional button.
@Composable
fun GeburtstagKachelInhalt(
    titel: String, gratuliert: Boolean, satz: String?,
    rot: Boolean,
    knopf: String?, onKnopf: () -> Unit,
    k: Kachelton,
) {
    // Padding of 14dp surrounds the whole column, and every visible part below sits 8dp from the
    // next.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 40dp square keeps the sign the same size whatever the title length.
            Box(
                Modifier.size(40.dp).background(k.zeichen, knopfForm),
                contentAlignment = Alignment.Center,
            ) { MotivZeichen("ballon", Color.White) }
            // weight(1f) gives the title all the width the sign and optional Ballons leave over,
            // pushing Ballons to the end edge; heading semantics lets screen readers jump to it.
            Text(
                titel,
                modifier = Modifier.weight(1f).padding(start = 12.dp).semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                color = tinte,
            )
            // With rot false nothing follows the title, so the title stretches to the row's end.
            if (rot) Ballons()
        }
        // A null satz adds no child, and spacedBy puts its 8dp gaps only between children
        // that are shown.
        satz?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
        }
        if (gratuliert) {
            // The check mark is prefixed in code, outside the string resource, and the line uses
            // the erledigt colour.
            Text(
                "\u2713 " + stringResource(R.string.gb_gratuliert),
                style = MaterialTheme.typography.bodyMedium,
                color = erledigt,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The button only appears when knopf is non-null, so onKnopf is never
        // reachable otherwise.
        if (knopf != null) {
            // The full width and a minimum height of 48dp keep the button an easy touch target
            // even with a short knopf label.
            Button(
                onClick = onKnopf,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = knopfForm,
                colors = ButtonDefaults.buttonColors(containerColor = k.zeichen),
            ) { Text(knopf) }
        }
    }
}
