package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.tinteLeise

// A single family circle showing a person's initials; a locked circle is drawn muted with a border.
@Composable
fun Personenkreis(kuerzel: String, farbe: Color, gesperrt: Boolean = false) =
    Box(
        modifier = Modifier
            .size(20.dp)
            .background(if (gesperrt) karte else farbe, CircleShape)
            .then(
                if (gesperrt) {
                    Modifier.border(1.dp, tinteLeise, CircleShape)
                } else {
                    // The plain Modifier leaves the chain unchanged for unlocked circles.
                    Modifier
                },
            )
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Two-letter initials drop to 9 sp so they fit the 20 dp circle on one line. Semantics are
        // cleared above, so screen readers skip this text.
        Text(
            kuerzel,
            color = if (gesperrt) tinteLeise else Color.White,
            fontSize = if (kuerzel.length > 1) 9.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }

// A row of family circles; overlapping circles get a border in the given edge colour.
@Composable
internal fun Kreise(
    eltern: List<FamilienPerson>,
    ueberlappend: Boolean,
    gesperrt: Boolean = false,
    rand: Color = karte,
) {
    // With overlap the spacing is negative, so each circle is drawn 4 dp over its neighbour. The
    // edge-coloured ring keeps the two edges apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (ueberlappend) (-4).dp else 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (marke in marken(eltern)) {
            // The wrapper Box takes the 20 dp size of its circle. Its border is drawn inside those
            // bounds, so the ring covers the outer 1.5 dp of the circle.
            Box(
                Modifier.then(
                    if (ueberlappend) Modifier.border(1.5.dp, rand, CircleShape) else Modifier,
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                Personenkreis(marke.kuerzel, marke.farbe, gesperrt)
            }
        }
    }
}
