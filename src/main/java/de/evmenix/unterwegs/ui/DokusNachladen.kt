package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Lädt weitere Dokumente nach; die Anzahl der schon geladenen Einträge dient
 * als Versatz. Laden und Fehlermeldung stehen in [dokusLaden].
 */
internal suspend fun dokusNachladen(
    sitzung: Sitzung,
    verlauf: DokuSeite.Verlauf,
    eintraege: MutableState<List<JSONObject>>,
    weitere: MutableState<Boolean>,
    fehlerMeldung: MutableState<String?>,
    hinweisOhneNetz: String,
    serverFehler: String,
) {
    // The loaded count is the offset: with 20 entries shown, the next page starts at entry 20.
    dokusLaden(sitzung, verlauf, eintraege, weitere, fehlerMeldung, hinweisOhneNetz, serverFehler, eintraege.value.size)
}
