/*
 * Cancels a gap-slot booking via the session; success swaps the sign-up message for the cancel
 * message and reloads the gap page, while refusal only shows the server's message.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung

suspend fun lueckeAbsagen(
  sitzung: Sitzung,
  luecke: Unterseite.Luecke,
  ausgetragen: MutableState<String?>,
  eingetragen: MutableState<String?>,
  meldung: MutableState<String?>,
  laedt: MutableState<Boolean>,
  seite: MutableState<LueckeSeite?>,
  fehler: MutableState<String?>,
  weg: MutableState<Boolean>,  keinNetz: String,
  serverFehler: String,
  nichtGesendet: String,
sendet: MutableState<Boolean>,
) {
  // Offline failures show nichtGesendet; keinNetz only reaches the reload.
  sitzung.dochNicht(luecke.bereich, luecke.terminId).onSuccess { ergebnis ->
    if (ergebnis.ok) {
      ausgetragen.value = ergebnis.meldung
      eingetragen.value = null
      meldung.value = null
      ladenLuecke(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
    } else {
      meldung.value = ergebnis.meldung
    }
  }.onFailure { exception ->
    meldung.value = if (!exception.ohneNetz()) serverFehler else nichtGesendet
  }
  // Cleared last, so sendet stays true through any reload.
  sendet.value = false
}
