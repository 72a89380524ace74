/*
 * Result record holding a success flag, a message, a stufe string and an optional KlientFamilie.
 */
package de.evmenix.unterwegs.daten

data class WegErgebnis(
    val ok: Boolean,
    val meldung: String,
    val stufe: String,
    val familie: KlientFamilie?,
)
