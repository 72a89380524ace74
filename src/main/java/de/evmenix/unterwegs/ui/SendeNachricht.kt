package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.Nachricht
import de.evmenix.unterwegs.daten.Sitzung

/**
 * Clears the draft text, the stored draft and the error only on success, so a failed send leaves
 * the typed message for another try.
 */
internal suspend fun sendeNachricht(
    sitzung: Sitzung,
    gespraech: Gespraech,
    inhalt: String,
    nachrichten: androidx.compose.runtime.MutableState<List<Nachricht>>,
    text: androidx.compose.runtime.MutableState<String>,
    fehler: androidx.compose.runtime.MutableState<String?>,
    selbstGesendet: androidx.compose.runtime.MutableIntState,
    nichtGesendet: String,
    serverFehler: String,
    sendet: androidx.compose.runtime.MutableState<Boolean>
) {
    val ergebnis = sitzung.senden(gespraech.schluessel, inhalt)
    ergebnis.onSuccess {
        nachrichten.value = it
        text.value = ""
        sitzung.entwurfVergessen(gespraech.schluessel)
        fehler.value = null
        selbstGesendet.intValue = selbstGesendet.intValue + 1
    }
    // The error text depends on whether the failure counts as having no network.
    ergebnis.onFailure {
        fehler.value = if (ohneNetz(it)) nichtGesendet else serverFehler
    }
    // Runs after both outcomes.
    sendet.value = false
}
