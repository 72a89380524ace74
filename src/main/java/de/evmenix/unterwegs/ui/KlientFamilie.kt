package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.ui.KlientFamilie
import de.evmenix.unterwegs.daten.Sitzung

/**
 * „Weg"-Abfrage der Eltern-Seite: setzt die gewählte Stufe für die Familie.
 * Bei Erfolg werden die Meldung gezeigt, die Auswahl zurückgesetzt und die
 * zurückgegebene Familie übernommen; sonst erscheint der Fehlertext.
 */
private suspend fun elternWegAbfrage(
    sitzung: Sitzung,
    familie: KlientFamilie,
    stufe: String,
    onFamilie: (KlientFamilie) -> Unit,
    satz: MutableState<String?>,
    gewaehlt: MutableState<String?>,
    fehler: String,
    speichert: MutableState<Boolean>,
) {
    // On success a blank message clears the line to null. Any failure shows fehler instead, and
    // the selection is kept.
    sitzung.klientenWeg(familie.fall, stufe).fold(
        onSuccess = { ergebnis ->
            satz.value = ergebnis.meldung.ifBlank { null }
            gewaehlt.value = null
            ergebnis.familie?.let(onFamilie)
        },
        onFailure = { satz.value = fehler },
    )
    // Runs after both branches, so the saving flag is cleared whether the call succeeded or
    // failed.
    speichert.value = false
}
