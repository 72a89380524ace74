package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Familienliste-Antwort (die Antwort-Hülle) in eine Familienliste. */
internal object FamilienFunktion : (JSONObject) -> Familienliste {
    /**
     * Shares familienAus with FamilienVonFunktion, so both yield equal results.
     */
    override fun invoke(p: JSONObject): Familienliste = familienAus(p)
}
