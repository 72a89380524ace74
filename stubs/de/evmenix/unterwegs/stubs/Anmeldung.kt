// Ersatzserver, Bereich Anmeldung (J2–J4, J6, J27): anmelden, anmelden/qr und anmelden/qr/stand,
// freischalten, stand, abmelden.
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
    // QR-Code aus dem Web-Zugang (Saat „qr_anmeldungen"): das Handy meldet ihn mit seinem Geheimnis an.
    weg("POST", "anmelden/qr") { a ->
        val q = liste("qr_anmeldungen").firstOrNull { it.optString("code") == a.inhalt.optString("code") && !it.has("geheim") }
            ?: throw Abgelehnt(404, "qr_code")
        q.put("geheim", a.inhalt.optString("geheim")).put("handy", a.inhalt.optString("handy"))
        ok()
    }
    // Die erste Abfrage ist noch unbestätigt; danach hat die Fachkraft am Rechner ihre „antwort" gegeben.
    weg("POST", "anmelden/qr/stand") { a ->
        val q = liste("qr_anmeldungen").firstOrNull {
            it.optString("code") == a.inhalt.optString("code") && it.has("geheim") && it.optString("geheim") == a.inhalt.optString("geheim")
        } ?: throw Abgelehnt(404, "qr_code")
        if (q.optInt("abfragen") == 0) {
            q.put("abfragen", 1)
            return@weg ok(JSONObject().put("bestaetigt", false))
        }
        q.put("geheim", "verbraucht")
        if (q.optString("antwort") != "ja") throw Abgelehnt(403, "qr_nein")
        val f = fachkraft(q.optInt("fk"))!!
        if (f.optBoolean("gesperrt")) throw Abgelehnt(403, "gesperrt")
        val schluessel = neuerSchluessel()
        sitzungen[schluessel] = f.optInt("fk")
        ok(JSONObject().put("schluessel", schluessel).put("name", f.optString("name")).put("status", f.optString("status")))
    }
    // Der Freischalt-Code der wartenden Fachkraft schaltet sie frei; er gilt einmal.
    weg("POST", "freischalten") { a ->
        val f = a.schluessel?.let { sitzungen[it] }?.let { fachkraft(it) } ?: throw Abgelehnt(401, "abgemeldet")
        if (f.optBoolean("gesperrt")) throw Abgelehnt(403, "gesperrt")
        val code = f.optString("freischaltcode")
        if (code.isEmpty() || code != a.inhalt.optString("code").trim()) throw Abgelehnt(403, "freischalt_code")
        f.put("status", "frei").remove("freischaltcode")
        ok()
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
