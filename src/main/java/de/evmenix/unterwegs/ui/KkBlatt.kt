package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.KlientEintrag

/**
 * Auswahl im Blatt: eine Nachricht zurueckziehen, Weiche oder Erledigt.
 */
private sealed interface KkBlatt {
    /**
     * Holds the message that the withdraw choice applies to.
     */
    data class Zurueck(val n: KlientEintrag.Nachricht) : KkBlatt
    data object Weiche : KkBlatt
    data object Erledigt : KkBlatt
}
