/*
 * Binds one Fachkraft to onWahl as a no-argument click callback.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Fachkraft

internal class FachkraftWahl(private val onWahl: (Fachkraft) -> Unit, private val f: Fachkraft) : () -> Unit {
    override fun invoke() { onWahl(f) }
}
