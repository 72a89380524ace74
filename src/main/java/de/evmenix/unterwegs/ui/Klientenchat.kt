package de.evmenix.unterwegs.ui

import androidx.compose.foundation.lazy.LazyListState

/** Ans Ende der Liste scrollen. */
private suspend fun scrollenAufLetzten(liste: LazyListState, eintraege: List<Any>) {
    // An empty list scrolls to index 0 rather than -1.
    liste.animateScrollToItem((eintraege.size - 1).coerceAtLeast(0))
}
