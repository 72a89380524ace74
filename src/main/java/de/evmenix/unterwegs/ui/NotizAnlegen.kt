/*
 * Creates a note from the trimmed title and text; success calls onFertig, refusal shows the
 * server's message, and failures show keinNetz when offline or serverFehler otherwise.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

suspend fun notizAnlegen(
  sitzung: Sitzung,
  titel: MutableState<String>,
  text: MutableState<String>,
  onFertig: () -> Unit,
  meldung: MutableState<String?>,
  keinNetz: String,
  serverFehler: String,
  sendet: MutableState<Boolean>,
) {
  sitzung.notizAnlegen(titel.value.trim(), text.value.trim()).onSuccess { ergebnis ->
    if (ergebnis.ok) onFertig() else meldung.value = ergebnis.meldung
  }.onFailure { exception ->
    meldung.value = if (exception.ohneNetz()) keinNetz else serverFehler
  }
  // Reset on every outcome, after onFertig has run.
  sendet.value = false
}
