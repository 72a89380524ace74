package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Familienliste-Antwort (die Antwort-Hülle) in Familien-Kopfdaten. */
internal object FamilienVonFunktion : (JSONObject) -> Familienliste {
    /**
     * Identical parsing to FamilienFunktion; only the name differs.
     */
    override fun invoke(p: JSONObject): Familienliste = familienAus(p)
}
