package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Wartend

import org.json.JSONObject

/**
 * Being file-private lets it share its name with the laden beside it. Arguments pass by position,
 * so the order must match fahrtkostenSeiteLaden.
 */
private suspend fun laden(
    sitzung: Sitzung, laedt: MutableState<Boolean>, monat: MutableState<String>,
    angekommenEins: String, angekommenMehr: String, seite: MutableState<JSONObject?>,
    fehler: MutableState<String?>, ohneNetzSeit: MutableState<Long?>,
    satz: MutableState<String?>, keinNetz: String, serverFehler: String,
    post: MutableState<List<Wartend>>, wartend: MutableState<Int>,
) = fahrtkostenSeiteLaden(sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit, satz, keinNetz, serverFehler, post, wartend)
