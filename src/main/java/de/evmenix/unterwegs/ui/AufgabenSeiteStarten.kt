package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Aufgabe
import de.evmenix.unterwegs.daten.Sitzung

/** Aufgabenliste für die Seite laden. */
internal suspend fun aufgabenSeiteStarten(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    liste: MutableState<List<Aufgabe>>,
    fehler: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
) = aufgabenSeiteLaden(sitzung, laedt, liste, fehler, keinNetz, serverFehler)
