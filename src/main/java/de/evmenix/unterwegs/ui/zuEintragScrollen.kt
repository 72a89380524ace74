/*
 * Animates the list to the given item index, suspending until scrolling finishes.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun zuEintragScrollen(
    liste: LazyListState,
    ziel: Int,
) {
    liste.animateScrollToItem(ziel)
}
