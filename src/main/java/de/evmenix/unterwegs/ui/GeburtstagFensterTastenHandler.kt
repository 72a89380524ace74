/*
 * Implements the birthday window's key callback as a function object: returning true consumes the
 * event, and returning false lets it pass on.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import de.evmenix.unterwegs.daten.Gruss
import de.evmenix.unterwegs.daten.Sitzung

/** ESC schließt das Fenster; lag ein Gruß vor, gilt der Geburtstag als gesehen. */
private class GeburtstagFensterTastenHandler(
    private val gruss: Gruss?,
    private val sitzung: Sitzung,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only the key release matches, so the KeyDown of Escape passes through unconsumed.
        if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
            // Without a greeting the window still closes, but nothing is recorded.
            if (gruss != null) sitzung.geburtstagGesehen(true, emptyList())
            schliesseFenster(sitzung)
            return true
        }
        return false
    }
}
