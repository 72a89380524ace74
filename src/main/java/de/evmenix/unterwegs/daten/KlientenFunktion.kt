package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Wandelt eine Klienten-Antwort (die Antwort-Hülle) in eine Klientenliste. */
internal object KlientenFunktion : (JSONObject) -> Klientenliste {
    /**
     * Stateless singleton; the full envelope goes to klientenlisteAus.
     */
    override fun invoke(p: JSONObject): Klientenliste = klientenlisteAus(p)
}
