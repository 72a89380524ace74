package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Termin

/** Lage eines Termins: Bereich [von] bis [bis], Spalte [spalte] von [spalten]. */
internal data class Platz(val termin: Termin, val von: Int, val bis: Int, val spalte: Int, val spalten: Int)
