package de.evmenix.unterwegs.daten

/**
 * Sortiert die Mein-Karten in Gruppen je Fall und einen Rest.
 * Ein Eintrag gehört zu einem Fall, wenn [MeKarte.fallId] > 0 ist.
 */
object MeEinsortieren {

    /**
     * Teilt die Karten in Gruppen je Fall (Reihenfolge je Gruppe bleibt) und den Rest.
     * Nur die in [gruppen] genannten Fälle werden gruppiert.
     */
    fun teilen(me: List<MeKarte>, gruppen: Set<Int>): Pair<Map<Int, List<MeKarte>>, List<MeKarte>> {
        // A fallId of 0 or below stays in the rest, even when listed in gruppen.
        val gruppiert = me.filter { it.fallId > 0 && it.fallId in gruppen }
            .groupBy { it.fallId }
        // The same test negated, so every card lands in exactly one part.
        val rest = me.filterNot { it.fallId > 0 && it.fallId in gruppen }
        return gruppiert to rest
    }
}
