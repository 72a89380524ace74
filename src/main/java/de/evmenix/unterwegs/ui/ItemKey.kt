/*
 * Maps a list index to its item's key using key.
 */
package de.evmenix.unterwegs.ui

internal class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
