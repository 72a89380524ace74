package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

/**
 * Wählt zum gemeldeten Rasterversatz den passenden Kalendertag.
 */
class KalenderTagSammler(
    private val s: Sitzung,
    private val wählen: (java.time.LocalDate) -> Unit
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(wert: Int) {
        // The check below compares LocalDate.toString(), i.e. yyyy-MM-dd, so kalenderTag must use
        // that form.
        val neu = tagVon(wert)
        // Nur melden, wenn der Tag nicht schon der gewählte ist.
        if (neu.toString() != s.kalenderTag) {
            wählen(neu)
        }
    }
}
