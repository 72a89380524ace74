/*
 * Draws the loop logo on a Canvas by scaling one fixed vector path from its design box to the
 * canvas. The system animator duration scale is read once on first composition. It chooses between
 * a single full-colour stroke and an animation in which a bright segment moves along a faint
 * track, restarting every 2200 ms and wrapping from the path end back to its start.
 */
@file:JvmName("SchleifeKt")

package de.evmenix.unterwegs.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.schleifenGruen

/**
 * Design box of the path coordinates; the scale factor fits this 64 by 30 box inside the canvas.
 */
private const val BREITE = 64f
private const val HOEHE = 30f
private const val SCHLEIFE =
    "M50.92,50.14 L47.40,45.71 A13.30,13.30 0 1,0 47.40,62.29 L60.60,45.71 A13.30,13.30 0 1,1 60.60,62.29 L57.08,57.86"
private const val X0 = 22f
private const val Y0 = 39f

/**
 * Die Evmenix-Schleife, doppelt so breit wie hoch. Sind Systemanimationen abgeschaltet,
 * wird sie statisch gezeichnet, sonst laeuft ein Stueck endlos die Schleife entlang.
 */
@Composable
fun EvmenixSchleife(modifier: Modifier = Modifier, groesse: Dp = 32.dp) {
    val kontext = LocalContext.current
    // Remembered without keys, so later changes to the setting are ignored while this stays
    // composed; any failure reading it counts as 1, meaning animated.
    val animiert = remember {
        // Animationsskala des Systems; 0 bedeutet Animationen aus.
        val skala = runCatching {
            Settings.Global.getFloat(
                kontext.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            )
        }.getOrDefault(1f)
        skala > 0f
    }
    val phase = rememberInfiniteTransition(label = "schleife").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    Canvas(modifier = modifier.size(groesse * 2f, groesse)) {
        val breite = size.height * 0.14f
        // Uniform scale keeps proportions: at 64 by 32 px the width gives 1.0 and the height 1.07,
        // so 1.0 wins.
        val skala = minOf(size.width / BREITE, size.height / HOEHE)
        val pfad = PathParser().parsePathString(SCHLEIFE).toPath()
        // The shift comes before scaling so that the offsets apply in design units.
        pfad.translate(Offset(-X0, -Y0))
        pfad.transform(Matrix().apply { scale(skala, skala) })
        val strich = Stroke(breite, cap = StrokeCap.Round, join = StrokeJoin.Round)
        if (!animiert) {
            drawPath(pfad, schleifenGruen, style = strich)
            return@Canvas
        }
        // Blasse Grundspur, darueber das wandernde Stueck in voller Farbe.
        drawPath(pfad, schleifenGruen.copy(alpha = 0.25f), style = strich)
        val mass = PathMeasure().also { it.setPath(pfad, false) }
        val laenge = mass.length
        val start = phase.value * laenge
        val weg = Path()
        // The bright segment covers 42% of the path; at phase 0.8 it runs from 0.8 to 1.22 of the
        // length.
        val ende = start + laenge * 0.42f
        if (ende <= laenge) {
            mass.getSegment(start, ende, weg, startWithMoveTo = true)
        } else {
            // Ueber das Pfadende hinaus: am Anfang des Pfads fortsetzen.
            mass.getSegment(start, laenge, weg, startWithMoveTo = true)
            // This piece starts with its own move, so no line joins the path end to its start; at
            // phase 0.8 it covers 0 to 0.22.
            mass.getSegment(0f, ende - laenge, weg, startWithMoveTo = true)
        }
        drawPath(weg, schleifenGruen, style = strich)
    }
}
