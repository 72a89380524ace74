package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Termin

/**
 * Alle Unterseiten als Werte, über die navigiert wird.
 */
sealed interface Unterseite {
    /**
     * Sealed, so a when over Unterseite must handle every page or use else.
     */
    data object Fahrtkosten : Unterseite
    data object Jugendamt : Unterseite
    data object Aufgaben : Unterseite
    /**
     * Equality covers id and titel, so the same id with another title counts as a different page.
     */
    data class EineAufgabe(val id: Int, val titel: String) : Unterseite
    data object Stundenabrechnung : Unterseite
    data object Notiz : Unterseite
    data class JugendamtKontakt(val id: Int, val name: String) : Unterseite

    data class Luecke(
        val bereich: String,
        val terminId: Int,
        val fuer: String,
    ) : Unterseite

    data object Abwesenheit : Unterseite
    data object AbwesendMelden : Unterseite
    data object Vertretung : Unterseite
    data object Handgeld : Unterseite
    data object WoIstWer : Unterseite
    data object WoIstWerEinstellungen : Unterseite
    data object Google : Unterseite

    /**
     * Monatsabrechnung, wahlweise für eine bestimmte Fachkraft.
     */
    data class Monatsabrechnung(
        val id: Int = 0,
        val fuer: Fachkraft? = null,
    ) : Unterseite

    /**
     * Die Änderungen an einem Termin, die die Terminseite öffnet; alle zeigt die Seite
     * [TerminAendern] mit der passenden Art der Änderung.
     */
    companion object {
        fun NotizBearbeiten(t: Termin) = TerminAendern(t, TerminAendern.Was.Hinweis)
        fun NotizNeu(t: Termin) = TerminAendern(t, TerminAendern.Was.Hinweis)
        fun Verschieben(t: Termin) = TerminAendern(t, TerminAendern.Was.Verschieben)
        fun VerschiebenDienst(t: Termin) = TerminAendern(t, TerminAendern.Was.Verschieben)
        fun Berichtigen(t: Termin) = TerminAendern(t, TerminAendern.Was.Berichtigen)
    }
}
