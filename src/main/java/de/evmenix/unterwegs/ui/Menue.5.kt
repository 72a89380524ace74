/*
 * Builds the grouped look of menu content: a tinted category header row above a card. The private
 * Gruppe composable draws that header and passes its content slot unchanged to Karte, which clips
 * the content to the theme's card shape. Both the header icon and the title take their colour from
 * the Blockton's schrift value.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm

/** Gruppe aus farbiger Kategoriezeile und Karte darunter. */
@Composable
private fun Gruppe(
    titel: String,
    zeichen: Int,
    ton: Blockton,
    inhalt: @Composable () -> Unit,
) {
    // The header and the card are stacked with no spacing between them, so the card sits right
    // under the title row.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A11y: Zeichen dekorativ, der Titel allein benennt die Kategorie; Überschriftsrolle
        // gruppiert die Titelzeile als heading.
        // The minimum height of 32 dp is applied outside the padding, so it includes the 4 dp
        // bottom padding.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp)
                .semantics(
                    mergeDescendants = true,
                ) {
                    // Because mergeDescendants is set, the icon and the text form one
                    // accessibility node, and the whole row is announced once.
                    heading()
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // zeichen must be a drawable resource id that painterResource can load.
            Icon(
                painter = painterResource(zeichen),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ton.schrift
            )
            // The Row has no spacing, so this 10 dp start padding alone sets the gap after the
            // icon.
            Text(
                titel,
                Modifier.padding(start = 10.dp),
                color = ton.schrift,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Karte(inhalt)
    }
}

/**
 * Karten-Hülle: volle Breite, auf die Kartenform beschnitten und mit Kartenhintergrund.
 */
@Composable
internal fun Karte(inhalt: @Composable () -> Unit) {
    // Clip comes before background, so the colour is painted only inside kartenForm; swapped, the
    // full rectangle would show past the shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(kartenForm)
            .background(karte),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Several children emitted by inhalt stack top to bottom, aligned to the start edge.
        inhalt()
    }
}
