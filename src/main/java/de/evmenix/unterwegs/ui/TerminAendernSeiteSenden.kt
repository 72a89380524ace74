package de.evmenix.unterwegs.ui

import org.json.JSONObject

/** Sendet den geänderten Termin über den Absender. */
internal suspend fun terminAendernSeiteSenden(absender: Absender, inhalt: JSONObject?) {
    // A null inhalt throws NullPointerException here, so pruefenUndSchicken is never reached.
    absender.pruefenUndSchicken(inhalt!!)
}
