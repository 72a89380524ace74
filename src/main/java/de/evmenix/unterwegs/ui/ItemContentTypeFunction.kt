/*
 * Turns a list index into the contentType result for that item.
 */
package de.evmenix.unterwegs.ui

class ItemContentTypeFunction(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : Function1<Int, Any?> {
	override operator fun invoke(i: Int): Any? = contentType(items[i])
}
