package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Glückwunsch-Antwort (die Antwort-Hülle) in Glückwünsche. */
internal object AlleGlueckwuenscheFunktion : (JSONObject) -> List<Glueckwunsch> {
    /**
     * Stateless singleton; the envelope goes unchanged into glueckwuenscheAus.
     */
    override fun invoke(p: JSONObject): List<Glueckwunsch> = glueckwuenscheAus(p)
}
