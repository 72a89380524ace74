package de.evmenix.unterwegs.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Knöpfe, Felder, Pillen und Zeichenfelder. */
val knopfForm = RoundedCornerShape(10.dp)
/** Karten. */
val kartenForm = RoundedCornerShape(14.dp)
/** Kasten eines leeren Zustands. */
val leerForm = RoundedCornerShape(16.dp)
