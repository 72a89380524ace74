// Ersatzserver, Bereich Google (J24): die Verbindung zum Google Kalender. Googles Anmeldung selbst
// wird nicht nachgebaut: die Startadresse, im Browser geöffnet, verbindet das Konto.
package de.evmenix.unterwegs.stubs

import org.json.JSONObject

internal fun Traegerserver.googleWege() {
    // Ohne Verbindung steht unter „start" die Adresse, die die App im Browser öffnet.
    weg("GET", "google") { a -> ok(googleStand(ich(a), a)) }
    weg("POST", "google/trennen") { a ->
        val ich = ich(a)
        ich.put("google", false)
        ok(JSONObject().put("ok", true).put("meldung", "Die Verbindung zu Google ist gelöst.").put("stand", googleStand(ich, a)))
    }
    // Statt Googles Anmeldung: die Adresse gilt einmal und verbindet das Konto ihrer Fachkraft.
    weg("GET", "google/start/{code}") { a ->
        val f = liste("fachkraefte").firstOrNull { it.optString("google_start") == a.teil("code") } ?: throw Abgelehnt(404, "nicht_da")
        f.put("google", true).remove("google_start")
        Antwort(200, "Google Kalender ist verbunden. Zurück zur App.".toByteArray(), "text/plain; charset=utf-8")
    }
}

/** Der Stand, wie GoogleZeile ihn liest: möglich (beim Träger eingerichtet), verbunden, Konto oder Startadresse. */
private fun Traegerserver.googleStand(f: JSONObject, a: Anfrage): JSONObject {
    val moeglich = traeger.optBoolean("google")
    val stand = JSONObject().put("moeglich", moeglich).put("verbunden", moeglich && f.optBoolean("google"))
    if (stand.getBoolean("verbunden")) return stand.put("konto", f.optString("email"))
    if (moeglich) {
        val code = f.optString("google_start").ifEmpty { neuerSchluessel().also { f.put("google_start", it) } }
        stand.put("start", "http://${a.kopf("Host")}${Traegerserver.WURZEL}google/start/$code")
    }
    return stand
}
