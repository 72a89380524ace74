package de.evmenix.unterwegs.ui

import androidx.compose.ui.graphics.Color

/** Kräftige und helle Farbe einer Person. */
data class Personfarbe(val stark: Color, val hell: Color)
