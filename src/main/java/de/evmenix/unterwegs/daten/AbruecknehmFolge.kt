package de.evmenix.unterwegs.daten

/** Wie das Zurücknehmen eines Termins (Löschen, „doch nicht“) ausging. */
sealed interface AbruecknehmFolge {
    /** Der Server hat es angenommen; der Kalender ist neu geladen. */
    data object ImNetz : AbruecknehmFolge
    /** Den Termin gibt es so nicht mehr; der Kalender ist neu geladen. */
    data object Veraltet : AbruecknehmFolge
    /** Ohne Netz: nichts ist angekommen. */
    data object Ohne : AbruecknehmFolge
    /** Der Server hat abgelehnt ([wort] oder seine Meldung). */
    data class Fehler(val wort: String) : AbruecknehmFolge
}
