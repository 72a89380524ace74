/*
 * Draws a tappable full-width list card with an icon badge, where one Kachelton supplies the card
 * surface, border, badge background and count color. Eintrag lays out the card and hands the icon
 * to Kachelzeichen. Screen readers hear the title and status as one unit, while the icon and the
 * count are left out. Callers pass a drawable resource id for the icon and react to taps through
 * onClick.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.Kachelton
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

/** Anklickbare Listenkarte mit Zeichen, Titel, Stand und einer Zahl, die nur über 0 erscheint. */
@Composable
fun Eintrag(
    titel: String,
    stand: String,
    ton: Kachelton,
    zeichen: Int,
    zahl: Int,
    onClick: () -> Unit,
) = Card(
    modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 64.dp)
        .clickable(role = Role.Button, onClick = onClick),
    shape = kartenForm,
    colors = CardDefaults.cardColors(containerColor = ton.flaeche),
    elevation = CardDefaults.cardElevation(
        defaultElevation = 0.dp,
    ),
    border = BorderStroke(1.5.dp, ton.rand),
) {
    // Merging the row's children lets title and status be read together as one item instead of as
    // separate focus stops.
    Row(
        modifier = Modifier
            .padding(14.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dekorativ: der Titel nennt schon, worum es geht.
        Kachelzeichen(ton, zeichen)
        // The weight makes the text column take all remaining width, so a long title wraps instead
        // of pushing the count off the card's end.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(titel, color = tinte, style = MaterialTheme.typography.titleMedium)
            Text(
                stand,
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Zero and negative counts show nothing; for example, zahl = 3 shows "3" and zahl = 0
        // leaves only icon and text.
        if (zahl > 0) Text(
            "$zahl",
            // Die Zahl wird für Bedienungshilfen ausgeblendet.
            modifier = Modifier.padding(start = 8.dp).clearAndSetSemantics {},
            color = ton.zahl,
            style = MaterialTheme.typography.displaySmall,
        )
    }
}

/** Rundes Symbolfeld in einem Kachelton. */
@Composable
fun Kachelzeichen(ton: Kachelton, zeichen: Int) = Box(
    modifier = Modifier
        .size(40.dp)
        .background(ton.zeichen, knopfForm),
    contentAlignment = Alignment.Center,
) {
    // The 22 dp icon centred in the 40 dp box leaves 9 dp on each side, and the white tint
    // replaces the drawable's own colors.
    Icon(
        painterResource(zeichen),
        // Dekoratives Beiwerk ohne eigene Beschreibung.
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
}
