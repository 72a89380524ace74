package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Aufgabenliste-Antwort (die Antwort-Hülle) in Aufgaben. */
internal object AufgabenFunktion : (JSONObject) -> List<Aufgabe> {
    /**
     * Stateless object, so one shared instance serves every call.
     */
    override fun invoke(p: JSONObject): List<Aufgabe> = aufgabenAus(p)
}
