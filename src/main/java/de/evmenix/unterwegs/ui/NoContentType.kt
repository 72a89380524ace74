/*
 * Content-type function that returns null for every item it gets.
 */
package de.evmenix.unterwegs.ui

internal object NoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
