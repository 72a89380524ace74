/*
 * Draws the lazy-list row for index i as a WahlZeile of that Fachkraft, forwarding clicks to
 * onWahl.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.evmenix.unterwegs.daten.Fachkraft

private class FachkraftItem(
    private val items: List<Fachkraft>,
    private val alleGewaehlt: Boolean,
    private val gewaehlt: Fachkraft?,
    private val onWahl: (Fachkraft) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        // Marked only if not all are chosen and fk matches; remember rebuilds the click handler
        // when onWahl or f changes.
        WahlZeile(
            name = f.name,
            fachkraft = f.name,
            ausgewaehlt = !alleGewaehlt && gewaehlt != null && gewaehlt.fk == f.fk,
            onClick = remember(onWahl, f) { FachkraftWahl(onWahl, f) },
        )
    }
}
