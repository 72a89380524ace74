/*
 * Two composables for a menu screen: a full-width row that switches the lock flag held in Sitzung,
 * and a header row with a round back button and a centred title. SperreSchalter reads
 * sitzung.sperreAn on each composition and writes changes back through the Sitzung when the row is
 * toggled. MenueKopf takes a FocusRequester from the caller, so the caller can move focus to the
 * back button, and reports taps on that button through onZu.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Geräteschutz-Schalter: schaltet den Finger-Schutz auf dem Bildschirm an oder aus.
 *
 * Aufbau: 24-dp-Icon links, Text in Tinte, Schalter rechts; Mindesthöhe 56 dp.
 */
@Composable
internal fun SperreSchalter(sitzung: Sitzung) {
    // Read once per composition and passed to both the toggleable row and the Switch, so the row's
    // accessibility state and the visible switch always agree.
    val sperreAn = sitzung.sperreAn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = sperreAn, role = Role.Switch) { an ->
                // Anschalten setzt nur den Wert, Ausschalten läuft über die Sitzung.
                if (an) {
                    sitzung.sperreAn = true
                } else {
                    sitzung.sperreAusschalten()
                }
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon without a description, since the text beside it already names the row
        // for screen readers.
        Icon(painterResource(R.drawable.ic_handy), contentDescription = null, modifier = Modifier.size(24.dp), tint = tinteLeise)
        Text(
            text = stringResource(R.string.sperre_schalter),
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp, end = 12.dp),
            color = tinte,
            fontSize = 16.sp,
            lineHeight = 20.sp,
        )
        // With onCheckedChange set to null the Switch handles no input of its own. A tap anywhere
        // in the row goes through the toggleable modifier, and accessibility services see one
        // switch instead of two.
        Switch(
            checked = sperreAn,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = famBlau),
        )
    }
}

/** Menükopf: runder Zurück-Knopf links, Titel mittig. */
@Composable
internal fun MenueKopf(
    titel: String,
    ansage: String,
    zuKnopf: FocusRequester,
    onZu: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The modifier order matters here: clip comes before background and clickable, so both the
        // blue fill and the press ripple stay inside the circle. The focusRequester sits on this
        // 48 dp box, so it is the element that receives focus.
        Box(
            modifier = Modifier
                .size(48.dp)
                .focusRequester(zuKnopf)
                .clip(CircleShape)
                .background(famBlau)
                .clickable(role = Role.Button) { onZu() }
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child icon's semantics, so a screen reader
                    // announces only this text for the button.
                    contentDescription = ansage
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(R.drawable.ic_winkel_zurueck), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
        }
        Text(
            text = titel,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .semantics {
                    // Marked as a heading so screen-reader users can jump straight to the menu
                    // title.
                    heading()
                },
            color = tinte,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // An empty 48 dp box that matches the back button on the left. Because of it, the weighted
        // title is centred across the whole row: with 48 dp on each side, the title's centre lines
        // up with the row's centre.
        Spacer(modifier = Modifier.size(48.dp))
    }
}
