package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

/**
 * Trägt eine Abwesenheit ein: Krankheit wird gemeldet, alles andere beantragt.
 * Gesetzt wird das Ergebnis (ok, Meldung des Servers) oder ein Fehlertext;
 * danach ist das Senden beendet.
 */
internal suspend fun abwesenheitEintragen(
    sitzung: Sitzung,
    art: Art,
    von: String,
    bis: String,
    anmerkung: String,
    ergebnis: (Pair<Boolean, String>) -> Unit,
    fehler: String,
    nichtGesendet: String,
    sendet: (Boolean) -> Unit,
) {
    // Sick leave is reported without the note; every other kind is requested with the trimmed
    // note.
    val r = if (art.krank) {
        sitzung.krankMelden(von, bis, art.wert)
    } else {
        sitzung.beantragen(art.wert, von, bis, anmerkung.trim())
    }
    r.onSuccess { e ->
        ergebnis(e.ok to e.meldung)
    }.onFailure { ausnahme ->
        val meldung = if (ausnahme.ohneNetz()) nichtGesendet else fehler
        ergebnis(false to meldung)
    }
    // Runs after both outcomes, so sending ends on success and on failure alike.
    sendet(false)
}
