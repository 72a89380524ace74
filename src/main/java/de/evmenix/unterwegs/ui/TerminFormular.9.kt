/*
 * Renders the service types as a wrapping row of selectable marks that behave like radio buttons
 * which can also be cleared. The selected key and the location text come in from the caller, and
 * every tap reports back through the two callbacks without holding state here. Tapping a new type
 * can also prefill an empty or whitespace-only location with that mark's label.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte

/**
 * Wählbare Dienstart-Marken.
 * Tippen wählt, erneutes Tippen hebt auf (leerer String erlaubt). Wird eine Art gewählt und
 * ist das Ort-Feld noch leer, bekommt der Ort-Callback die Beschriftung der Marke.
 */
@Composable
fun DienstartMarken(
    wahl: String,
    onWahlChange: (String) -> Unit,
    ort: String,
    onOrtSpringen: (String) -> Unit
) {
    // FlowRow wraps the marks onto further lines when they don't fit, with 6 dp between them in
    // both directions, and gives the group one accessible description.
    FlowRow(
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Dienstarten" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Each entry destructures into a key, compared with the current selection, and a string
        // resource id for its visible label.
        DIENSTARTEN.forEach { (art, labelRes) ->
            val gewaehlt = wahl == art
            // The check-mark prefix shows the selection in the text as well as by colour. On a new
            // selection gewaehlt is false, so the label passed to onOrtSpringen carries no prefix.
            val marke = (if (gewaehlt) "✓ " else "") + stringResource(labelRes)
            // Because clip comes before background, the fill takes the button shape. Because
            // padding comes after selectable, the whole padded area responds to taps, and it is at
            // least 48 dp high.
            Text(
                marke,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(knopfForm)
                    .background(if (gewaehlt) famBlauHell else karte)
                    .border(
                        1.dp,
                        if (gewaehlt) famBlau else rand,
                        knopfForm
                    )
                    .selectable(
                        selected = gewaehlt,
                        role = Role.RadioButton,
                        onClick = {
                            onWahlChange(if (gewaehlt) "" else art)
                            // Nur bei neuer Wahl und noch leerem Ort-Feld.
                            if (!gewaehlt && ort.isBlank()) onOrtSpringen(marke)
                        }
                    )
                    .padding(horizontal = 12.dp, vertical = 13.dp),
                style = MaterialTheme.typography.labelLarge,
                color = if (gewaehlt) famBlauGedrueckt else tinte
            )
        }
    }
}
