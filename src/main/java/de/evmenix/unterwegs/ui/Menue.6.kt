/*
 * Draws one tappable menu entry as a single row: a leading icon, a label that takes the free
 * width, and, on the right, whichever of the count pill, short-text pill and check mark the
 * arguments ask for. Screen readers hear it as one button with one spoken text, chosen from the
 * label, the pills and the check mark.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

// Menu row: icon, label, an optional count pill, an optional short-text pill and a check mark.
@Composable
internal fun MenueZeile(
    wort: String,
    zeichen: Int,
    aktiv: Boolean,
    zahl: Int = 0,
    rot: Boolean = false,
    satz: String = "",
    erste: Boolean = false,
    modifier: Modifier = Modifier,
    kurz: String = "",
    haken: Boolean = false,
    onClick: () -> Unit,
) {
    // The spoken sentence is only appended when a pill is shown
    val ansage =
        if ((zahl > 0 || kurz.isNotEmpty()) && satz.isNotBlank()) "$wort, $satz"
        else if (haken) "$wort, alles bestätigt"
        else wort
    // Because clickable comes before padding, the whole row, padding included, is the touch
    // target, and it is at least 56dp tall.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            // Trennlinie über jeder Zeile außer der ersten
            .then(
                if (erste) Modifier
                else Modifier.drawBehind {
                    // The divider starts at 56dp, which is 16dp padding plus the 24dp icon plus
                    // the label's 16dp start padding, so it lines up with the label text.
                    drawLine(
                        trennlinie,
                        Offset(56.dp.toPx(), 0f),
                        Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            )
            .background(if (aktiv) flaecheGefuellt else Color.Transparent)
            .clickable(
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clearAndSetSemantics {
                // This replaces the semantics of the icon, label and pills, so the row is
                // announced as one element using ansage.
                contentDescription = ansage
                role = Role.Button
                // This marks the row as selected exactly when it gets the filled background.
                selected = aktiv
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null because the row's ansage already covers it.
        Icon(
            painterResource(zeichen), null, Modifier.size(24.dp),
            tint = tinteLeise
        )
        // With weight(1f) the label takes all width not used by the icon and the right-hand items,
        // which pushes them to the end of the row.
        Text(
            wort,
            Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = tinte,
            lineHeight = 20.sp,
            fontSize = 16.sp
        )
        // Rechts: Pillen und Haken
        if (zahl > 0) Zahlpille(zahl, rot)
        // The short-text pill does not depend on zahl, so both pills can show side by side.
        if (kurz.isNotEmpty()) Wortpille(kurz)
        // The check mark is 18dp, smaller than the 24dp leading icon.
        if (haken) Icon(painterResource(R.drawable.ic_haken), null,
            Modifier.size(18.dp), tint = tinteLeise)
    }
}
