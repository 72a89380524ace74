package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Vertretungs-Antwort (die Antwort-Hülle) in eine Vertretungslage. */
internal object VertretungFunktion : (JSONObject) -> Vertretungslage {
    /**
     * Stateless; the whole envelope is passed to vertretungAus.
     */
    override fun invoke(p: JSONObject): Vertretungslage = vertretungAus(p)
}
