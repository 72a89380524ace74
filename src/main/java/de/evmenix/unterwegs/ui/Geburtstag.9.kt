/*
 * Draws two decorative canvases that screen readers skip because their semantics are cleared. The
 * first is an envelope sequence in which every stage is derived from a single progress value
 * between 0 and 1. The second is a field of particles driven by one shared looping time value.
 * Umschlag either runs an 8-second infinite transition or freezes at 0.3, and umschlagDraw maps
 * that value onto overlapping stage fractions. Teilchen seeds its per-particle parameters once,
 * then recomputes every position each frame from time, speed and phase.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauHell
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

@Composable
private fun Umschlag(animiere: Boolean) {
    val fortschritt = if (animiere)
        rememberInfiniteTransition(label = "z").animateFloat(0f, 1f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "z")
    else null
    // The still value 0.3 gives einsetzen exactly 1 and leaves every later stage at 0, so a
    // non-animated envelope shows fully inserted and closed.
    val wert = fortschritt?.value ?: 0.3f
    Canvas(Modifier.width(240.dp).height(160.dp).clearAndSetSemantics {}) { umschlagDraw(wert, this) }
}

/** Zeichnet den Umschlag beim Fortschritt [wert] (0…1). */
internal fun umschlagDraw(wert: Float, zeichnung: DrawScope) = with(zeichnung) {
        // All design coordinates assume a width of 240 and are multiplied by s, so a canvas 480 px
        // wide gives s = 2.
        val s = size.width / 240f
        // Einsetzen (0–30 %) → Klappen (40–70 %) → Öffnen (60–100 %) → Wegfliegen (85–100 %)
        val einsetzen = (wert / 0.3f).coerceIn(0f, 1f)
        // Each stage maps its own window onto 0..1; for example, wert 0.55 gives klappen
        // (0.55-0.4)/0.3 = 0.5.
        val klappen = ((wert - 0.4f) / 0.3f).coerceIn(0f, 1f)
        val oeffnen = ((wert - 0.6f) / 0.4f).coerceIn(0f, 1f)
        val fortwerfen = ((wert - 0.85f) / 0.15f).coerceIn(0f, 1f)
        val rand = Stroke(3f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // At wert 0 the envelope sits 30 units low and rises to 0 by wert 0.3, then sinks by up to
        // 50 units while fortwerfen runs.
        val versatz = (1f - einsetzen) * 30f * s + fortwerfen * 50f * s
        translate(top = versatz) {
            // The envelope fades in with einsetzen and out with fortwerfen; at wert 0.925,
            // fortwerfen is 0.5 and deckkraft is 0.5.
            val deckkraft = einsetzen * (1f - fortwerfen)
            // Herz steigt aus dem Umschlag auf und verblasst
            if (oeffnen > 0f && oeffnen < 1f) {
                // At oeffnen 0.5 the heart is lifted 35 units and its alpha is halved by the 1 -
                // oeffnen factor.
                val hoch = -70f * s * oeffnen
                translate(top = hoch) {
                    val herz = Path().apply {
                        moveTo(120f * s, 92f * s); cubicTo(114f * s, 84f * s, 100f * s, 86f * s, 100f * s, 96f * s)
                        cubicTo(100f * s, 104f * s, 112f * s, 111f * s, 120f * s, 118f * s)
                        cubicTo(128f * s, 111f * s, 140f * s, 104f * s, 140f * s, 96f * s)
                        cubicTo(140f * s, 86f * s, 126f * s, 84f * s, 120f * s, 92f * s); close()
                    }
                    drawPath(herz, color = famBlauHell, alpha = (1f - oeffnen) * deckkraft)
                    drawPath(herz, color = famBlau, alpha = (1f - oeffnen) * deckkraft, style = rand)
                }
            }
            // Rückseite
            drawRoundRect(Color.White, topLeft = Offset(20f * s, 70f * s), size = Size(200f * s, 110f * s), cornerRadius = CornerRadius(10f * s), alpha = deckkraft)
            drawRoundRect(famBlau, topLeft = Offset(20f * s, 70f * s), size = Size(200f * s, 110f * s), cornerRadius = CornerRadius(10f * s), style = rand, alpha = deckkraft)
            // Dreieckslaschen
            drawLine(famBlau, start = Offset(20f * s, 180f * s), end = Offset(100f * s, 120f * s), strokeWidth = 3f * s, cap = StrokeCap.Round, alpha = deckkraft)
            drawLine(famBlau, start = Offset(220f * s, 180f * s), end = Offset(140f * s, 120f * s), strokeWidth = 3f * s, cap = StrokeCap.Round, alpha = deckkraft)
            // Oberklappe: umklappen indem die Höhe um die OBERE Kante skaliert wird (Spiegelungseffekt)
            val skY = 1f - klappen * 2f
            // skY runs from 1 to -1. At klappen 0.5 the flap collapses to a line, and at 1 the tip
            // mirrors from y=138 to 70-68 = 2, above the top edge.
            withTransform({ scale(scaleX = 1f, scaleY = skY, pivot = Offset(120f * s, 70f * s)) }) {
                // (die Klappe hat die Oberkante an y=70 und die Spitze an y=138 – nur die obere Kante bleibt fest)
                val klappe = Path().apply {
                    moveTo(20f * s, 70f * s); lineTo(120f * s, 138f * s); lineTo(220f * s, 70f * s); close()
                }
                drawPath(klappe, color = famBlauHell, alpha = deckkraft)
                drawPath(klappe, color = famBlau, alpha = deckkraft, style = rand)
            }
        }
    }

/** Leichte Deko-Teilchen: aufsteigende Ballons, fallende Blüten oder Konfetti. */
@Composable
internal fun Teilchen(motiv: String, anzahl: Int) {
    // A single 9-second linear loop drives every particle; each one differs only through its own
    // speed and phase.
    val z = rememberInfiniteTransition(label = "teilchen")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "zeit")
    // Zufällige, aber stabile Verteilung: Startpunkt, Geschwindigkeit, Phase, Größe
    val teile = remember(motiv, anzahl) {
        // Seeding from the motif's hash makes a given motif produce the same layout on every
        // recomposition.
        val r = Random(motiv.hashCode().toLong())
        // Index 0 is the horizontal fraction (0..1), index 1 the speed (0.6..2.0), index 2 the
        // phase (0..1), and index 3 a size and rotation factor (0..1).
        List(anzahl) { floatArrayOf(r.nextFloat(), r.nextFloat() * 1.4f + 0.6f, r.nextFloat(), r.nextFloat()) }
    }
    Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
        teile.forEachIndexed { i, t ->
            val x0 = t[0]; val speed = t[1]; val phase = t[2]; val drehung = t[3]
            // Colours cycle through BLAU by particle index.
            val farbe = BLAU[i % BLAU.size]
            // For example, z 0.5 with speed 1.2 and phase 0.7 gives 1.3 % 1 = 0.3.
            val fall = ((z.value * speed + phase) % 1f)
            // Balloons rise from height+60 to -100 with a sway of ±14 px and a size of 30..48 px.
            // Any motif other than "ballons" or "blumen" falls back to confetti rectangles.
            when (motiv) {
                "ballons" -> ballon(farbe, x0 * size.width + sin(2f * fall * PI.toFloat()) * 14f, size.height + 60f - fall * (size.height + 160f), drehung * 18f + 30f)
                "blumen" -> {
                    val b = drehung * 12f + 14f
                    val bx = x0 * size.width + sin(fall * 2f * PI.toFloat()) * 30f
                    // Blossoms fall from -30 to height+30 over one cycle of fall, turning one full
                    // rotation.
                    val by = (size.height + 60f) * fall - 30f
                    rotate(fall * 360f, pivot = Offset(bx, by)) {
                        drawOval(farbe, topLeft = Offset(bx - b / 2f, by - b / 3f), size = Size(b, b / 1.5f))
                    }
                }
                else -> {
                    val y = (size.height + 60f) * fall - 30f
                    // Confetti turns 620 degrees per cycle around its anchor point at x0 and the
                    // current y.
                    withTransform({ rotate(fall * 620f, pivot = Offset(x0 * size.width, y)) }) {
                        drawRect(farbe, topLeft = Offset(x0 * size.width - 5f, y - 8f), size = Size(8f + drehung * 6f, 12f + drehung * 8f))
                    }
                }
            }
        }
    }
}

private fun DrawScope.ballon(farbe: Color, x: Float, y: Float, gross: Float) {
    // The string starts at the oval's lower edge (0.6 × gross below its centre) and hangs one
    // further gross below it, in unscaled pixels.
    drawLine(Color(0xFFD1D5DB), start = Offset(x, y + 0.6f * gross), end = Offset(x, y + 1.6f * gross), strokeWidth = 2f)
    drawOval(farbe, topLeft = Offset(x - gross / 2f, y - 0.6f * gross), size = Size(gross, 1.2f * gross))
}
