package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Termin

/** Unterseite, die einen vorhandenen Termin anzeigt. */
data class TerminZeigen(val termin: Termin) : Unterseite
