// Ersatzserver, Bereich Anmeldung (J2, J4, J6, J27): anmelden, stand, abmelden.
package de.evmenix.unterwegs.stubs

import org.json.JSONObject

/** Nach so vielen falschen Passwörtern in Folge antwortet anmelden „zu_viele". */
private const val VERSUCHE = 5

internal fun Traegerserver.anmeldungWege() {
    // E-Mail und Passwort geben einen Schlüssel; „status" ist „frei" oder, bis zur Freischaltung, „wartet".
    weg("POST", "anmelden") { a ->
        val email = a.inhalt.optString("email").trim().lowercase()
        if ((fehlversuche[email] ?: 0) >= VERSUCHE) throw Abgelehnt(429, "zu_viele")
        val f = liste("fachkraefte").firstOrNull { it.optString("email").lowercase() == email }
        if (f == null || f.optString("passwort") != a.inhalt.optString("passwort")) {
            fehlversuche[email] = (fehlversuche[email] ?: 0) + 1
            throw Abgelehnt(401, "passwort")
        }
        fehlversuche.remove(email)
        if (f.optBoolean("gesperrt")) throw Abgelehnt(403, "gesperrt")
        val schluessel = neuerSchluessel()
        sitzungen[schluessel] = f.optInt("fk")
        ok(JSONObject().put("schluessel", schluessel).put("name", f.optString("name")).put("status", f.optString("status")))
    }
    // Frei, sonst lehnt ich() mit „wartet", „gesperrt" oder „abgemeldet" ab.
    weg("GET", "stand") { a ->
        ich(a)
        ok(JSONObject().put("status", "frei"))
    }
    // Der Schlüssel verfällt; mit google_loesen auch die Google-Verbindung.
    weg("POST", "abmelden") { a ->
        val fk = a.schluessel?.let { sitzungen.remove(it) } ?: throw Abgelehnt(401, "abgemeldet")
        if (a.inhalt.optBoolean("google_loesen")) fachkraft(fk)?.put("google", false)
        ok()
    }
}
