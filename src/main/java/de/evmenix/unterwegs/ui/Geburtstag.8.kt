/*
 * Draws the decorative birthday cake and envelope graphics and holds small state helpers for
 * stepping through a list of wishes and sending a thank-you for one. wunschFolgeStart checks a
 * busy flag, sets it and launches the block built by wunschFolgeSenden. That block calls
 * sitzung.danken, sets either gedankt or meldung, then clears busy again. wunschFolgeNext and
 * wunschFolgeButtonText use the same index test, so the button shows the closing label exactly
 * when the next press would invoke the close callback instead of advancing. Kuchen draws
 * everything in a 160-unit coordinate space scaled to the canvas.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Glueckwunsch
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Farbe der Kerzenflammen. */
private val FLAMME = Color(0xFFFF9800)

/** Zustands-Helfer und Callbacks der Wunschfolge. */
private fun wunschFolgeIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun wunschFolgeSetIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun wunschFolgeText(state: MutableState<String>): String {
    return state.value
}

private fun wunschFolgeBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun wunschFolgeSetBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun wunschFolgeInvoke(function: () -> Unit) {
    function.invoke()
}

private fun wunschFolgePaneTitle(s: String, semantics: SemanticsPropertyReceiver) {
    semantics.paneTitle = s
}

private fun wunschFolgeClearSemantics(semantics: SemanticsPropertyReceiver) {
}

// Startet das Senden nur einmal, solange kein Vorgang läuft.
private fun wunschFolgeStart(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    sitzung: Sitzung,
    glueckwunsch: Glueckwunsch,
    meldung: MutableState<String>,
    fehlerWort: String,
    gedankt: MutableState<Boolean>
) {
    // The check and the set happen before launching, so a second press while a send is running
    // returns here and starts no second danken request.
    if (wunschFolgeBusy(busy)) {
        return
    }
    wunschFolgeSetBusy(busy, true)
    // The launched block resets busy to false after either the success or the failure branch, so
    // this guard opens again whether the thanks worked or not. A success with ok false and an
    // empty meldung shows fehlerWort.
    scope.launch(block = wunschFolgeSenden(sitzung, glueckwunsch, meldung, fehlerWort, gedankt, busy))
}

/** Der Sende-Block des Dankes: gelingt er, gilt der Wunsch als gedankt, sonst steht [fehlerWort] da. */
private fun wunschFolgeSenden(
    sitzung: Sitzung,
    glueckwunsch: Glueckwunsch,
    meldung: MutableState<String>,
    fehlerWort: String,
    gedankt: MutableState<Boolean>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    sitzung.danken(glueckwunsch.id)
        .onSuccess { if (it.ok) gedankt.value = true else meldung.value = it.meldung.ifEmpty { fehlerWort } }
        .onFailure { meldung.value = fehlerWort }
    wunschFolgeSetBusy(busy, false)
}

private fun wunschFolgeNext(list: List<*>, function: () -> Unit, state: MutableState<Int>) {
    // With three wishes the index goes 0, 1, 2; at 2 (size - 1) the next call invokes function
    // instead of advancing. For an empty list size - 1 is -1, so the first call already invokes
    // function.
    if (wunschFolgeIndex(state) < list.size - 1) {
        wunschFolgeSetIndex(state, wunschFolgeIndex(state) + 1)
    } else {
        function.invoke()
    }
}

@Composable
private fun RowScope.wunschFolgeButtonText(list: List<*>, state: MutableState<Int>) {
    // Uses the same index test as wunschFolgeNext, so gb_schliessen appears exactly on the step
    // where pressing closes rather than advances.
    Text(
        text = stringResource(
            if (wunschFolgeIndex(state) < list.size - 1) R.string.gb_weiter else R.string.gb_schliessen
        )
    )
}

/**
 * Geburtstagskuchen mit zwei Etagen und drei Kerzen; solange [aus] false ist, brennen die
 * Kerzen mit flackernden Flammen.
 */
@Composable
internal fun Kuchen(aus: Boolean) {
    // Flackern der Flamme; ohne Bewegung bleibt sie ruhig stehen.
    val bewegungAktiv = bewegungAn()
    // The transition runs even when bewegungAktiv is false; the flag only decides at draw time
    // whether flacker.value or a fixed 1f is used.
    val transition = rememberInfiniteTransition(label = "flamme")
    // Oscillates the flame height between 0.90 and 1.12 of its drawn size, 450 ms each way,
    // because Reverse plays the tween backwards instead of jumping back to the start.
    val flacker = transition.animateFloat(
        initialValue = 0.90f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 450), repeatMode = RepeatMode.Reverse
        ),
        label = "flacker"
    )
    // rein dekorativ — der Kontext erzählt den Inhalt
    Canvas(Modifier.size(128.dp).clearAndSetSemantics { }) {
        // ViewBox 0..160; [s] skaliert die Koordinaten auf die gezeichnete Canvas-Größe.
        val s = size.width / 160f
        // Example: a canvas 320 px wide gives s = 2, so every outline is 6 px thick and the
        // drawing keeps its proportions at any density.
        val sw = 3f * s
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        drawLine(
            famBlau, Offset(14f * s, 140f * s), Offset(146f * s, 140f * s),
            strokeWidth = sw, cap = StrokeCap.Round
        )                                                   // Tortenboden
        // The lower tier spans x 28 to 132 and y 96 to 140, so its bottom edge sits on the base
        // line at y 140.
        drawRoundRect(famBlau, Offset(28f * s, 96f * s), Size(104f * s, 44f * s), CornerRadius(8f * s, 8f * s), style = stroke)  // untere Etage
        drawRoundRect(famBlau, Offset(44f * s, 64f * s), Size(72f * s, 32f * s), CornerRadius(6f * s, 6f * s), style = stroke)   // obere Etage
        // Four waves of width 18 starting at 44 end at 116, the right edge of the upper tier (44 +
        // 72); the lower icing likewise runs 4 × 26 from 28 to 132. Control points lie 8 units
        // lower, so each wave dips downward.
        drawPath(welle(44f, 76f, 18f, 4, s), famBlau, style = stroke)   // blauer Zuckerguss
        drawPath(welle(28f, 110f, 26f, 4, s), famBlau, style = stroke)
        // Drei Kerzen, jede mit Flamme, solange sie nicht ausgeblasen sind.
        listOf(58f, 77f, 96f).forEach { x ->
            drawRoundRect(famBlau, Offset(x * s, 42f * s), Size(6f * s, 22f * s), CornerRadius(2f * s, 2f * s), style = stroke)
            // The x values 58, 77 and 96 are the left edges of 6-unit-wide candles; candle bodies
            // are drawn in every state, but a flame only while aus is false.
            if (!aus) {   // Flamme: in sich geschlossener Tropfen-Pfad
                val skala = if (bewegungAktiv) flacker.value else 1f
                // x + 3 is the candle's middle, e.g. 61 for the candle at 58, so the flame's tip
                // and base are centred on it.
                val fx = (x + 3f) * s   // horizontale Skalier-Achse der Flamme
                // The flame base at 38 leaves a 4-unit gap above the candle top at 42.
                val fy = 38f * s   // vertikale Skalier-Achse der Flamme
                // Skalierung nur für diese Flamme, verankert an ihrem Fuß.
                withTransform({ scale(1f, skala, pivot = Offset(fx, fy)) }) {
                    // The drop runs from the tip at 24 down the right side to the base at 38 and
                    // back up the left. Scaling about the base keeps it anchored: at 1.12 the
                    // 14-unit height becomes about 15.7 and the tip rises to about 22.3.
                    val flamme = Path().apply {
                        moveTo(fx, 24f * s)
                        cubicTo((x + 7f) * s, 29f * s, (x + 9f) * s, 33f * s, fx, fy)
                        cubicTo((x - 3f) * s, 33f * s, (x - 1f) * s, 29f * s, fx, 24f * s)
                        close()
                    }
                    drawPath(flamme, FLAMME)
                }
            }
        }
    }
}

/** Geschwungener Zuckerguss-Pfad (n Wellen) in Kuchen-Koordinaten (mit Skalierung). */
private fun welle(x0: Float, y: Float, breite: Float, n: Int, s: Float): Path {
    // Coordinates are computed in viewbox units and multiplied by s only when passed to the path,
    // so wave count and spacing look the same at any canvas size.
    val p = Path().apply {
        moveTo(x0 * s, y * s)
        for (i in 0 until n) {
            val x = x0 + i * breite
            quadraticTo((x + breite / 2f) * s, (y + 8f) * s, (x + breite) * s, y * s)
        }
    }
    return p
}

/** Umschlag-Zeichnung, abhängig von [progress]. */
@Composable
internal fun Umschlag(progress: Float) {
    // rein dekorativ — der Kontext erzählt den Inhalt
    Canvas(Modifier.size(width = 200.dp, height = 160.dp).clearAndSetSemantics { }) {
        // Hands the canvas DrawScope itself to umschlagDraw together with progress.
        umschlagDraw(progress, this)
    }
}
