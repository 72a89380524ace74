package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Lücken-Antwort (die Antwort-Hülle) in eine Lücken-Ansicht. */
internal object LueckeFunktion : (JSONObject) -> LueckeSeite {
    /**
     * Stateless; lueckeSeiteAus receives the envelope exactly as given.
     */
    override fun invoke(p: JSONObject): LueckeSeite = lueckeSeiteAus(p)
}
