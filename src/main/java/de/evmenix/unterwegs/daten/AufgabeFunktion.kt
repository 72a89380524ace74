package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Aufgaben-Antwort (die Antwort-Hülle) in eine ganze Aufgabe. */
internal object AufgabeFunktion : (JSONObject) -> AufgabeGanz {
    /**
     * Stateless singleton; aufgabeGanzAus receives the whole envelope, not an inner field.
     */
    override fun invoke(p: JSONObject): AufgabeGanz = aufgabeGanzAus(p)
}
