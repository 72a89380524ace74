/*
 * Bundles three strings into an immutable value type with generated equality, hashing and copy.
 */
package de.evmenix.unterwegs.ui

data class Eingang(val schluessel: String, val name: String, val text: String)
