/*
 * Item function that ignores its argument and always yields null as the key.
 */
package de.evmenix.unterwegs.ui

internal object KeinSchluessel : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
