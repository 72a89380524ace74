/*
 * Two small composables draw rounded pill badges. One shows a word in error colours. The other
 * shows a number whose colours switch between error and muted according to a flag. Both share a 20
 * dp minimum height, a 10 dp corner radius, 6 dp side padding and bold 12 sp text, so they line up
 * side by side.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

/** Kleine Textpille mit einem Wort, in Fehlerfarben. */
@Composable
internal fun Wortpille(wort: String) {
    // The 10 dp radius is half the 20 dp minimum height, so the ends are fully round at minimum
    // height. Background is applied before padding, so the tint also covers the padded area.
    Box(
        Modifier
            .heightIn(min = 20.dp)
            .background(fehlerGrund, RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(wort, color = fehler, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/** Kleine Zahlpille; mit [rot] in Fehlerfarben, sonst gedämpft. */
@Composable
internal fun Zahlpille(zahl: Int, rot: Boolean) {
    // The minimum width equals the minimum height, so a short number such as 7 can render as a
    // circle, while longer numbers stretch the pill sideways.
    Box(
        Modifier
            .heightIn(min = 20.dp)
            .widthIn(min = 20.dp)
            .background(if (rot) fehlerGrund else trennlinie, RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text("$zahl", color = if (rot) fehler else tinteLeise, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
