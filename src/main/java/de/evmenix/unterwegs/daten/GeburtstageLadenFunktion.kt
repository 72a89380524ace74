package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Geburtstags-Antwort (die Antwort-Hülle) in Geburtstage. */
internal object GeburtstageLadenFunktion : (JSONObject) -> Geburtstage {
    /**
     * Stateless singleton; the envelope is handed unchanged to geburtstageAus.
     */
    override fun invoke(p: JSONObject): Geburtstage = geburtstageAus(p)
}
