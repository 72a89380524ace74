/*
 * Maps a list index to the key computed for the item at that position.
 */
package de.evmenix.unterwegs.ui

internal class ItemsSchluessel(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val element = items[index]
        return key(element)
    }
}
