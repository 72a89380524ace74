package de.evmenix.unterwegs.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Gibt einen Beobachter wieder frei, wenn die Seite weggeht.
 */
class BeobachterEntfernen(
    private val leben: LifecycleOwner,
    private val gegeben: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the observer stops receiving lifecycle events.
     */
    override fun dispose() = leben.lifecycle.removeObserver(gegeben)
}
