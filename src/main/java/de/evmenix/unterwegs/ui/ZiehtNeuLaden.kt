package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung

/// Lädt Kalender, Abwesenheiten und Kacheln nacheinander neu.
/// Solange geladen wird, steht ziehtNeu auf true, auch bei einem Fehler
/// wird es danach zurückgesetzt.
suspend fun ziehtNeuLaden(
    sitzung: Sitzung,
    ziehtNeu: MutableState<Boolean>,
) {
    ziehtNeu.value = true
    // finally clears the flag even if a load throws or the coroutine is cancelled.
    try {
        // The loads run one after another, and a throw skips the remaining ones.
        sitzung.kalenderNeu()
        sitzung.abwesenheitenLaden()
        sitzung.kachelnLaden()
    } finally {
        ziehtNeu.value = false
    }
}
