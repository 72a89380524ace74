/*
 * Read-only holder pairing an integer id and a name with a list of JaKontakt values.
 */
package de.evmenix.unterwegs.ui

internal class JaAmt(val id: Int, val name: String, val kontakte: List<JaKontakt>)
