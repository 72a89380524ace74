package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Wartend

import org.json.JSONObject

/**
 * Private to this file, so it cannot clash with the other laden functions. Each argument goes to
 * fahrtkostenSeiteLaden unchanged and in the same order.
 */
private suspend fun laden(
    sitzung: Sitzung, laedt: MutableState<Boolean>, monat: MutableState<String>,
    angekommenEins: String, angekommenMehr: String, seite: MutableState<JSONObject?>,
    fehler: MutableState<String?>, ohneNetzSeit: MutableState<Long?>,
    satz: MutableState<String?>, keinNetz: String, serverFehler: String,
    post: MutableState<List<Wartend>>, wartend: MutableState<Int>,
) = fahrtkostenSeiteLaden(sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit, satz, keinNetz, serverFehler, post, wartend)
