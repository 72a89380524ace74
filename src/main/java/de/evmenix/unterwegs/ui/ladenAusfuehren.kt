/*
 * Runs the given suspending load action once, inside the caller's coroutine.
 */
package de.evmenix.unterwegs.ui

private suspend fun ladenAusfuehren(laden: suspend () -> Unit) {
    laden()
}
