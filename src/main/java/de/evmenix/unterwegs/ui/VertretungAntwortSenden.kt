package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Anfrage
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Vertretungslage
import de.evmenix.unterwegs.daten.vertretungAus

/** Sendet die Antwort auf eine Vertretungsanfrage (zusagen oder ablehnen) und zeigt die Rückmeldung. */
internal suspend fun vertretungAntwortSenden(
    sitzung: Sitzung, anfrage: Anfrage, zusage: Boolean,
    meldung: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    lage: androidx.compose.runtime.MutableState<Vertretungslage?>,
    nichtGesendet: String, fehler: String,
    sendet: androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = sitzung.vertretungAntworten(anfrage.id, zusage)
    // Result holds either a value or an exception, so exactly one of these branches runs. The
    // message follows the server's ok flag, and the situation changes only when a state is
    // returned.
    r.getOrNull()?.let { e ->
        meldung.value = e.ok to e.meldung
        e.stand?.let { lage.value = vertretungAus(it) }
    }
    // Offline errors get the nichtGesendet text and every other error gets the generic one.
    r.exceptionOrNull()?.let { e ->
        meldung.value = false to (if (e.ohneNetz()) nichtGesendet else fehler)
    }
    // Clears the sending flag after either outcome.
    sendet.value = false
}
