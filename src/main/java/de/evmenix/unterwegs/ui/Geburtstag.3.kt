package de.evmenix.unterwegs.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.knopfForm

/**
 * Schlichte Ballon-Grafik für die Gratulations-Karte: drei farbige Ovale mit Fäden, die
 * in drei Durchläufen von unten aufsteigen. Ist Bewegung in den
 * Bedienungshilfen abgeschaltet, bleiben sie einfach stehen, ohne zu fliegen. Zu Semantik nur
 * als Verzierung behandelt — die Gratulationszeile darunter trägt den eigentlichen Sinn.
 */
@Composable
internal fun Ballons() {
    val bewegungAn = bewegungAn()
    val farben = listOf(Color(0xFFDC2626), Color(0xFFF6C9C9), Color(0xFFFECACA))
    // Starting at 3 when motion is off draws the balloons already at their resting height, so
    // nothing animates.
    val hub = remember { Animatable(if (bewegungAn) 0f else 3f) }
    LaunchedEffect(Unit) {
        // Three passes over 7800 ms, which is 2600 ms per pass.
        if (bewegungAn) hub.animateTo(3f, tween(7800, easing = LinearEasing))
    }
    Canvas(
        Modifier                           // reine Zierde, die Gratulationszeile trägt den Sinn
            .size(72.dp, 44.dp)
            .clearAndSetSemantics { },
    ) {
        val rund = 18.dp.toPx()
        // (relativer Abstand von links, Verzögerung des Aufstiegs) je Ballon
        listOf(0.05f to 0f, 0.38f to 0.14f, 0.7f to 0.28f).forEachIndexed { index, (relativerAbstand, verzoegerung) ->
            var oszi = (hub.value - verzoegerung).coerceAtLeast(0f) % 1f
            // At the end hub is exactly 3, and 3 % 1 would drop the first balloon back to the
            // bottom, so every balloon is pinned to the top.
            if (hub.value >= 3f) oszi = 1f
            val rest = 1f - oszi
            // Eases out, so phase 0.5 already gives 0.75 of the climb.
            val anstieg = 1f - rest * rest   // schneller hoch, oben ausgependelt
            val hoehe = rund * 1.2f
            // At climb 0 the balloon sits one full canvas height lower. The middle balloon rests 6
            // px higher than the others.
            val oben = size.height - hoehe - (index % 2) * 6f + (1f - anstieg) * size.height
            val links = relativerAbstand * size.width
            val fadenX = links + rund / 2f
            val fadenY = oben + hoehe
            drawLine(Color(0xFFD1D5DB), Offset(fadenX, fadenY), Offset(fadenX, fadenY + 10f), strokeWidth = 2f)
            drawOval(farben[index], Offset(links, oben), Size(rund, hoehe))
        }
    }
}

/** Rund-Platz: ein Kürzel auf hellblauem Kreis. */
@Composable
internal fun Kreis(kuerzel: String, groesse: Int = 36) {
    Box(
        modifier = Modifier
            .size(groesse.dp)
            .background(famBlauHell, CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Text(kuerzel, color = famBlauGedrueckt, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Ein zurückhaltender Knopf mit blauem Rand. */
@Composable
internal fun StillerKnopf(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = knopfForm,
        border = BorderStroke(1.dp, famBlau),
    ) { Text(text, color = famBlauGedrueckt) }
}
