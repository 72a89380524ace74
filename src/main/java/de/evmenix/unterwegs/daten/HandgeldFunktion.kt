package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Handgeld-Antwort (die Antwort-Hülle) in das Handgeld. */
internal object HandgeldFunktion : (JSONObject) -> Handgeld {
    /**
     * Stateless; any unwrapping of the envelope happens inside handgeldAus.
     */
    override fun invoke(p: JSONObject): Handgeld = handgeldAus(p)
}
