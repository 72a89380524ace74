/*
 * Defines a closed set of variants, so a when over FamBlatt is exhaustive without an else branch.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.ElternEintrag
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.KlientEintrag

internal sealed interface FamBlatt {
    data class Freigabe(val z: ElternEintrag, val frei: Boolean) : FamBlatt
    data class Erledigt(val p: FamilienPerson) : FamBlatt
    data class Zurueck(val n: KlientEintrag.Nachricht, val vorname: String) : FamBlatt
    /**
     * Payload-free variants are single data objects with a readable toString.
     */
    data object Termin : FamBlatt
    data object ErledigtWahl : FamBlatt
}
