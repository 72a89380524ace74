package de.evmenix.unterwegs.daten

/** Eine Nachricht eines Team-Gesprächs; [ich] markiert die eigenen. */
data class Nachricht(
    val id: Int,
    val ich: Boolean,
    val autor: String,
    val text: String,
    val am: String?,
)
