/*
 * Holds a reference as a kind string, a numeric id and a display text.
 */
package de.evmenix.unterwegs.ui

internal data class Bezug(val art: String, val id: Int, val text: String)
