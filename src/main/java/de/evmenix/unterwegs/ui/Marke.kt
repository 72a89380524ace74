package de.evmenix.unterwegs.ui

import androidx.compose.ui.graphics.Color

// Absender-Marke: Kürzel mit Farbe.
data class Marke(val kuerzel: String, val farbe: Color)
