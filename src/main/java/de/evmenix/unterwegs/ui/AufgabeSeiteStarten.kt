package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.AufgabeGanz
import de.evmenix.unterwegs.daten.Sitzung

/** Aufgabe für die Seite laden. */
internal suspend fun aufgabeSeiteStarten(
    sitzung: Sitzung,
    id: Int,
    laedt: MutableState<Boolean>,
    a: MutableState<AufgabeGanz?>,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
) = aufgabeSeiteLaden(sitzung, id, laedt, a, fehler, keinNetz, serverFehler)
