/*
 * Hands the selection index, the session and the four state holders, in unchanged order, to
 * nachrichtenReiterLaden and suspends until it returns. All loading and state updates happen in
 * that function.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Klientenliste
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Teamliste

/** Lädt je nach Reiter die Daten nach. */
internal suspend fun ladeReiterDaten(
    wahl: Int,
    sitzung: Sitzung,
    laedt: androidx.compose.runtime.MutableState<Boolean>,
    klienten: androidx.compose.runtime.MutableState<Klientenliste>,
    ohneNetz: androidx.compose.runtime.MutableState<Boolean>,
    team: androidx.compose.runtime.MutableState<Teamliste>
) {
    nachrichtenReiterLaden(wahl, sitzung, laedt, klienten, ohneNetz, team)
}
