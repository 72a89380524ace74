package de.evmenix.unterwegs.daten

import org.json.JSONObject

/** Meldet das Gerät ab. POST abmelden mit dem Schlüssel und
 *  { "google_loesen": googleLoesen }. */
suspend fun abmelden(verbindung: Verbindung, schluessel: String, googleLoesen: Boolean) {
    // The flag is always sent, including false, so the key is present.
    val inhalt = JSONObject().put("google_loesen", googleLoesen)
    verbindung.post("abmelden", schluessel, inhalt)
}
