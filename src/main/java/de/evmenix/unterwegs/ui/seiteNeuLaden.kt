package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Wartend
import org.json.JSONObject

/** Lädt die Fahrtkosten-Seite neu. */
internal suspend fun seiteNeuLaden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    monat: MutableState<String>,
    angekommenEins: String,
    angekommenMehr: String,
    seite: MutableState<JSONObject>,
    fehler: MutableState<String>,
    ohneNetzSeit: MutableState<Long>,
    satz: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
    post: MutableState<List<Wartend>>,
    wartend: MutableState<Int>,
) {
    // Forwards every argument unchanged and in the same order to laden; this function adds no
    // behaviour of its own.
    laden(
        sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit,
        satz, keinNetz, serverFehler, post, wartend
    )
}
