package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Familien-Antwort (die Antwort-Hülle) in eine ganze Familie. */
internal object FamilieFunktion : (JSONObject) -> FamilieGanz {
    /**
     * The whole envelope goes to familieGanzAus; nothing is unwrapped here.
     */
    override fun invoke(p: JSONObject): FamilieGanz = familieGanzAus(p)
}
