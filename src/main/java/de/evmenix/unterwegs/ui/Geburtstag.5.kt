/*
 * Draws small birthday line icons and shows the birthday dialog. MotivZeichen scales a 24-unit
 * grid to its canvas and picks shapes from the motif string, with a party hat for any unknown
 * value. GeburtstagFenster reads the session's birthday data and congratulation window, decides
 * which of the two to show, and passes both to GeburtstagFensterInhalt. Dismissing always clears
 * the congratulation window in the session.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.evmenix.unterwegs.daten.Sitzung
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
internal fun MotivZeichen(motiv: String, farbe: Color) {
    Canvas(Modifier.size(24.dp)) {
        // Strichzeichnung im 24×24-Raster, skaliert auf die Canvas-Breite.
        val s = size.width / 24f
        // One grid unit equals one dp here because the canvas is 24 dp wide; at density 2, s is 2
        // px and the stroke is 3.6 px.
        val sw = 1.8f * s
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        when (motiv) {
            "ballon" -> { // Ellipse + Schnur
                drawOval(farbe, topLeft = Offset(6f * s, 2f * s), size = Size(12f * s, 13f * s), style = stroke)
                drawLine(farbe, Offset(12f * s, 15f * s), Offset(11f * s, 22f * s), strokeWidth = sw, cap = StrokeCap.Round)
            }
            "ballons" -> {
                drawOval(farbe, topLeft = Offset(4.5f * s, 3f * s), size = Size(9f * s, 10f * s), style = stroke)
                drawOval(farbe, topLeft = Offset(13f * s, 5.5f * s), size = Size(7f * s, 8.5f * s), style = stroke)
                drawLine(farbe, Offset(9f * s, 13f * s), Offset(10f * s, 21f * s), strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(farbe, Offset(16.5f * s, 14f * s), Offset(16.5f * s, 21f * s), strokeWidth = sw, cap = StrokeCap.Round)
            }
            "blumen" -> {
                // 5 Blütenkreise + Stiel
                for (i in 0 until 5) {
                    // Steps of 72 degrees space five petals evenly around the full circle; i = 0
                    // puts the first petal straight up at grid (12, 5.4).
                    val winkel = (i * 72f) * (PI.toFloat() / 180f)
                    val cx = (12f + 3.6f * sin(winkel)) * s
                    val cy = (9f - 3.6f * cos(winkel)) * s
                    drawCircle(farbe, radius = 2.6f * s, center = Offset(cx, cy), style = stroke)
                }
                drawLine(farbe, Offset(12f * s, 13f * s), Offset(12f * s, 21f * s), strokeWidth = sw, cap = StrokeCap.Round)
            }
            else -> { // Fallback: Partyhut + Konfetti
                // close() draws the third side back to the start, so the hat outline is a full
                // triangle.
                drawPath(
                    Path().apply { moveTo(4f * s, 20f * s); lineTo(7.5f * s, 9f * s); lineTo(15f * s, 16.5f * s); close() },
                    farbe, style = stroke
                )
                // These three short strokes stand apart from the hat as confetti.
                drawLine(farbe, Offset(13f * s, 4f * s), Offset(13f * s, 6f * s), strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(farbe, Offset(18f * s, 5f * s), Offset(16.5f * s, 6.5f * s), strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(farbe, Offset(20f * s, 10f * s), Offset(18f * s, 10f * s), strokeWidth = sw, cap = StrokeCap.Round)
            }
        }
    }
}

/** Geburtstags-Dialog: Gruß zum Geburtstag oder eingegangene Glückwünsche. */
@Composable
fun GeburtstagFenster(
    sitzung: Sitzung,
    grussErlaubt: Boolean,
) {
    val g = sitzung.geburtstage
    val gb = sitzung.glueckwunschFenster
    // Der Gruß erscheint nur, wenn er erlaubt ist und kein Glückwunsch-Fenster ansteht.
    val gruss = if (grussErlaubt && gb == null && g != null) g.gruss else null
    // Returning before the remember calls drops the sent flag whenever nothing is shown, so it
    // starts as false the next time the dialog appears.
    if (gruss == null && gb == null) return

    val scope = rememberCoroutineScope()
    val bewegungAn = bewegungAn()
    // The flag is owned here and passed into the content, so it survives recomposition while the
    // dialog stays open.
    val abgeschickt = remember { mutableStateOf(false) }

    // Only the congratulation window is cleared; the greeting comes from the session's birthday
    // data and is not touched here.
    fun zu() {
        sitzung.glueckwunschFenster = null
    }

    Dialog(
        onDismissRequest = {
            // Schließen markiert einen angezeigten Gruß als gesehen.
            if (gruss != null) {
                sitzung.geburtstagGesehen(true, emptyList())
            }
            zu()
        },
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        GeburtstagFensterInhalt(gruss, sitzung, gb, bewegungAn, scope, abgeschickt)
    }
}
