/*
 * Forwards every argument unchanged and in the same order to familienReiterLaden, returning its
 * result under a file-private suspend name.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Familienliste
import de.evmenix.unterwegs.daten.Sitzung

private suspend fun laden(
    sitzung: Sitzung, alle: Boolean, laedt: MutableState<Boolean>,
    liste: MutableState<Familienliste?>, ohneNetz: MutableState<Boolean>,
) = familienReiterLaden(sitzung, alle, laedt, liste, ohneNetz)
