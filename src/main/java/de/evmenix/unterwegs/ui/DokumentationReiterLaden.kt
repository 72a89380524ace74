/*
 * Forwards its four arguments unchanged to dokumentationReiterLaden and does nothing else, so it
 * updates the same state holders.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Lädt die Liste des Dokumentationsreiters.
 */
internal suspend fun dokumentationReiterLadenStart(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    liste: MutableState<List<JSONObject>>,
    ohneNetzZustand: MutableState<Boolean>
) {
    dokumentationReiterLaden(sitzung, laedt, liste, ohneNetzZustand)
}
