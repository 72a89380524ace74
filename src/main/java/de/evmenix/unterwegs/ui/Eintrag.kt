package de.evmenix.unterwegs.ui

import org.json.JSONObject

/**
 * Ein Abwesenheitseintrag fuer die Oberflaeche; [abwesenheit] fuehrt das
 * zugehoerige Dokument mit, sofern vorhanden.
 */
internal data class Eintrag(
    val von: String,
    val bis: String,
    val art: String,
    val tage: Double?,
    val abwesenheit: JSONObject?,
    val beantragt: Boolean,
)
