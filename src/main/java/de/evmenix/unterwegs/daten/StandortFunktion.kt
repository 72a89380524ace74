package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Standort-Antwort (die Antwort-Hülle) in die Standortlage. */
internal object StandortFunktion : (JSONObject) -> Standortlage {
    /**
     * Stateless singleton; standortlageAus receives the unchanged envelope.
     */
    override fun invoke(p: JSONObject): Standortlage = standortlageAus(p)
}
