package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung

/** Lückentext für die Seite laden. */
internal suspend fun lueckeSeiteStarten(
    sitzung: Sitzung,
    luecke: Unterseite.Luecke,
    laedt: MutableState<Boolean>,
    seite: MutableState<LueckeSeite?>,
    fehler: MutableState<String>,
    weg: MutableState<Boolean>,
    keinNetz: String,
    serverFehler: String,
) = lueckeSeiteLaden(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
