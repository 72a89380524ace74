package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Termin

/** Unterseite zum Aendern eines Termins; `was` gibt die Art der Aenderung an. */
data class TerminAendern(val termin: Termin, val was: Was) : Unterseite {
    /**
     * As a data-class field, `was` counts toward equality with `termin`.
     */
    enum class Was { Verschieben, Berichtigen, Hinweis }
}
