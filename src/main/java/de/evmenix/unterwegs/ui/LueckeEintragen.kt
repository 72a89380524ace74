/*
 * Books a gap slot via the session; success swaps any cancel message for the sign-up message,
 * while refusal shows the server's message and reloads the gap page.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung

suspend fun lueckeEintragen(
  sitzung: Sitzung,
  luecke: Unterseite.Luecke,
  eingetragen: MutableState<String?>,
  ausgetragen: MutableState<String?>,
  meldung: MutableState<String?>,
  laedt: MutableState<Boolean>,
  seite: MutableState<LueckeSeite?>,
  fehler: MutableState<String?>,
  weg: MutableState<Boolean>,  keinNetz: String,
  serverFehler: String,
  nichtGesendet: String,
sendet: MutableState<Boolean>,
) {
  // Unlike cancelling, the page reloads only on refusal, not on success.
  sitzung.lueckeUebernehmen(luecke.bereich, luecke.terminId).onSuccess { ergebnis ->
    if (ergebnis.ok) {
      eingetragen.value = ergebnis.meldung
      ausgetragen.value = null
      meldung.value = null
    } else {
      meldung.value = ergebnis.meldung
      ladenLuecke(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
    }
  }.onFailure { exception ->
    meldung.value = if (!exception.ohneNetz()) serverFehler else nichtGesendet
  }
  // Reset after any reload finishes, whatever the outcome.
  sendet.value = false
}
