/*
 * Saves text and grund for case fall through modSchreiben, marking the run in laeuft and reporting
 * the pair result in satz.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

internal suspend fun paarSpeichern(
    sitzung: Sitzung,
    fall: Int,
    laeuft: MutableState<Boolean>,
    text: MutableState<String>,
    grund: MutableState<String>,
    rest: Int?,
    letzte: String,
    satz: MutableState<Pair<Boolean, String>?>,
    zu: MutableState<Boolean>,
    neu: MutableIntState,
) {
    laeuft.value = true
    val o = sitzung.modSchreiben(fall, text.value, grund.value)
    if (o.isSuccess) {
        val s = o.getOrThrow()
        satz.value = s
        // A positive result clears both inputs; with rest 1 or less (e.g. rest = 1), letzte
        // replaces the message and zu is set, while a null rest always takes the neu branch.
        if (s.first) {
            text.value = ""
            grund.value = ""
            // War das der letzte offene Fall, Abschlussmeldung zeigen und schließen
            if (rest != null && rest <= 1) {
                satz.value = Pair(true, letzte)
                zu.value = true
            } else neu.intValue = neu.intValue + 1
        }
    }
    // A failed call shows a negative result with an empty message.
    if (o.exceptionOrNull() != null) satz.value = Pair(false, "")
    laeuft.value = false
}
