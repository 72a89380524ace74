package de.evmenix.unterwegs.ui

/**
 * Titel, Text und Ja-Beschriftung einer Rückfrage, dazu ob die Aktion gefährlich ist.
 */
data class Vierer(val titel: String, val text: String, val ja: String, val gefaehrlich: Boolean)
