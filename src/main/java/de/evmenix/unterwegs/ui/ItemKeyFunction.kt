/*
 * Turns a list index into the key result for that item.
 */
package de.evmenix.unterwegs.ui

/** Stabiler Schlüssel je Zeileneintrag. */
class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
	override operator fun invoke(i: Int): Any = key(items[i])
}
