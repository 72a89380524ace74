/*
 * Groups three Compose colors, flaeche, kante and schrift, into one value.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.ui.graphics.Color

internal data class Blockton(val flaeche: Color, val kante: Color, val schrift: Color)
