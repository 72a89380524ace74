package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Vertretungslage

/**
 * Only delegates to vertretungSeiteLaden with the same arguments, in the same order.
 */
suspend fun vertretungNeuLaden(
  sitzung: Sitzung,
  laedt: MutableState<Boolean>,
  lage: MutableState<Vertretungslage?>,
  fehler: MutableState<String?>,
  keinNetz: String,
  serverFehler: String,
): Unit = vertretungSeiteLaden(sitzung, laedt, lage, fehler, keinNetz, serverFehler)
