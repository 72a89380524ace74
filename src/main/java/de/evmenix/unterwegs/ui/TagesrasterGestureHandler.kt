/*
 * Turns touches on a day grid into a time range in minutes and reports it to onFrei as two uhrText
 * strings. A quick tap right of the time column either sets a one-hour placeholder at the half
 * hour or, if it falls inside the current placeholder, confirms it. A held finger sets a
 * placeholder at the quarter hour and follows the drag until release. The placeholder lives in the
 * caller's MutableState, so the grid sees every change.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

private class TagesrasterGestureHandler(
    private val onFrei: (String, String) -> Unit,
    private val haptik: HapticFeedback,
    private val erste: Int,
    private val letzte: Int,
    platzhalterDelegate: MutableState<Pair<Int, Int>?>,
) : PointerInputEventHandler {
    /**
     * Null means no pending range; every write here updates the caller's state.
     */
    private var platzhalter by platzhalterDelegate

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = true)
            if (down.position.x < ZEITSPALTE.toPx()) return@awaitEachGesture // Zeitspalte

            // Kurzer Tipp rastet auf die Halbstundenmarke ein; ein laenger
            // liegender Finger zieht anschliessend einen Bereich auf.
            val kurz = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation() }
            if (kurz != null) {
                // Rounds down to the half hour, so minute 545 gives 540.
                val anker = minuteBei(erste, kurz.position.y) / 30 * 30
                val p = platzhalter
                // The range is half-open, so a tap exactly on the end minute starts a new
                // placeholder.
                if (p != null && anker in p.first until p.second) {
                    // Tipp in den vorhandenen Vorschlag bestaetigt ihn
                    platzhalter = null
                    onFrei(uhrText(p.first), uhrText(p.second))
                } else {
                    // Capped at 24*60: anchor 1410 gives 1410 to 1440.
                    platzhalter = anker to (anker + 60).coerceAtMost(24 * 60)
                }
                return@awaitEachGesture
            }

            // After the long-press timeout, a consumed change means another handler already took
            // this gesture.
            val bereitsGenommen = currentEvent.changes.any { it.isConsumed }
            if (bereitsGenommen) return@awaitEachGesture // schon von einer anderen Geste verbraucht

            haptik.performHapticFeedback(HapticFeedbackType.LongPress)
            val anker = minuteBei(erste, down.position.y).let { it / 15 * 15 }
            platzhalter = anker to (anker + 60).coerceAtMost(24 * 60)
            var nurLiegend = true
            var move = awaitPointerEvent()
            while (true) {
                val pos = move.changes.firstOrNull() ?: break
                pos.consume()
                // Rounds up to the next quarter: 548 becomes 555.
                val min = (minuteBei(erste, pos.position.y) + 14) / 15 * 15
                // Inside touch slop the range stays unchanged, and lifting there reports the
                // initial one-hour placeholder.
                if (nurLiegend && abs(pos.position.y - down.position.y) < viewConfiguration.touchSlop) {
                    if (!pos.pressed) break
                } else {
                    // Rounds to the nearest quarter: 544 gives 540 and 548 gives 555.
                    val gerundet = (minuteBei(erste, pos.position.y) + 7) / 15 * 15
                    val anfang: Int
                    val ende: Int
                    // nach unten ziehen verschiebt das Ende, nach oben ziehen
                    // verschiebt den Anfang; mindestens 15 Minuten bleiben.
                    if (min > anker) {
                        anfang = anker
                        ende = min.coerceAtLeast(anker + 15)
                    } else {
                        // Dragging upward moves only the start, kept between the first grid hour
                        // and the anchor.
                        anfang = gerundet.coerceIn(erste * 60, anker)
                        ende = anker + 15
                    }
                    platzhalter = anfang to ende
                    if (!pos.pressed) break
                    // Once the finger has left the slop, it is tracked even if it returns near the
                    // start.
                    nurLiegend = false
                }
                move = awaitPointerEvent()
            }
            platzhalter?.let { p ->
                platzhalter = null
                onFrei(uhrText(p.first), uhrText(p.second))
            }
        }
    }

    private fun AwaitPointerEventScope.minuteBei(erste: Int, yPx: Float): Int {
        val oberes = erste * 60
        // With erste 7, STUNDE 50px and y 100px below OBEN, the result is 420 + 120 = 540.
        val m = oberes + ((yPx - OBEN.toPx()) / STUNDE.toPx() * 60).toInt()
        return m.coerceIn(oberes, (letzte * 60))
    }
}
