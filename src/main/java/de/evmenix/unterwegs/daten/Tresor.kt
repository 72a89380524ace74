package de.evmenix.unterwegs.daten

import android.content.Context

/**
 * Was die App auf dem Gerät behält: die Anmeldung (Schlüssel, Adresse, Name), die App-Sperre,
 * den zuletzt geladenen Tag, Entwürfe und eine Ablage für Schlüssel und Werte anderer Teile
 * (Fahrtpost, Fahrtseite, Moderator-Zugang). Wie lange Tag und Entwürfe bleiben, sagt
 * [Loeschregel]; [aufraeumen] wendet sie an.
 */
class Tresor(kontext: Context) {

    private val p = kontext.applicationContext.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    /** Der Schlüssel der Anmeldung; null heißt abgemeldet. */
    var schluessel: String?
        get() = p.getString("schluessel", null)
        set(wert) = p.edit().putString("schluessel", wert).apply()

    /** Die Adresse des Trägers; bleibt auch nach dem Abmelden für die nächste Anmeldung. */
    var adresse: String
        get() = p.getString("adresse", null) ?: ""
        set(wert) = p.edit().putString("adresse", wert).apply()

    var name: String?
        get() = p.getString("name", null)
        set(wert) = p.edit().putString("name", wert).apply()

    /** Ob die App-Sperre eingeschaltet ist. */
    var sperreAn: Boolean
        get() = p.getBoolean("sperre_an", false)
        set(wert) = p.edit().putBoolean("sperre_an", wert).apply()

    /** Der eigene Sperrcode als Hash ([Sperrregel.hashErzeugen]), oder null. */
    var sperrCode: String?
        get() = p.getString("sperr_code", null)
        set(wert) = p.edit().putString("sperr_code", wert).apply()

    /** Der zuletzt gemerkte Tag als JSON samt dem Zeitpunkt, zu dem er gemerkt wurde. */
    fun tagLesen(): Pair<String, Long>? =
        p.getString(TAG, null)?.let { it to p.getLong(TAG_AM, 0L) }

    fun tagMerken(json: String) =
        p.edit().putString(TAG, json).putLong(TAG_AM, System.currentTimeMillis()).apply()

    fun tagVergessen() = p.edit().remove(TAG).remove(TAG_AM).apply()

    /** Ein Entwurf unter [schluessel], mit dem Zeitpunkt seiner letzten Änderung. */
    fun entwurfMerken(schluessel: String, json: String) =
        p.edit().putString(ENTWURF + schluessel, json)
            .putLong(ENTWURF_AM + schluessel, System.currentTimeMillis()).apply()

    fun entwurf(schluessel: String): Pair<String, Long>? =
        p.getString(ENTWURF + schluessel, null)?.let { it to p.getLong(ENTWURF_AM + schluessel, 0L) }

    fun entwurfVergessen(schluessel: String) =
        p.edit().remove(ENTWURF + schluessel).remove(ENTWURF_AM + schluessel).apply()

    fun entwuerfeDa(): Boolean =
        p.all.keys.any { it.startsWith(ENTWURF) && !it.startsWith(ENTWURF_AM) }

    /** Legt [wert] unter [schluessel] in der Ablage ab. */
    fun ablegen(schluessel: String, wert: String) = p.edit().putString(ABLAGE + schluessel, wert).apply()

    fun abgelegt(schluessel: String): String? = p.getString(ABLAGE + schluessel, null)

    /** Alle Einträge der Ablage, deren Schlüssel mit [praefix] beginnt, als (Schlüssel, Wert). */
    fun abgelegtAlle(praefix: String): List<Pair<String, String>> =
        p.all.mapNotNull { (k, v) ->
            if (k.startsWith(ABLAGE + praefix) && v is String) k.removePrefix(ABLAGE) to v else null
        }

    fun ablageWeg(schluessel: String) = p.edit().remove(ABLAGE + schluessel).apply()

    /**
     * Vergisst die Anmeldung samt Tag, Entwürfen und Ablage. Die Adresse und die Einstellung der
     * Sperre bleiben; der eigene Code geht nur mit [eigenerCode].
     */
    fun abmelden(eigenerCode: Boolean) {
        val e = p.edit()
        for (k in p.all.keys) {
            if (k == "adresse" || k == "sperre_an" || (k == "sperr_code" && !eigenerCode)) continue
            e.remove(k)
        }
        e.apply()
    }

    /** Entfernt, was nach [Loeschregel.abgelaufen] um [jetzt] abgelaufen ist. */
    fun aufraeumen(jetzt: Long) {
        val weg = Loeschregel.abgelaufen(p.all, jetzt)
        if (weg.isEmpty()) return
        val e = p.edit()
        weg.forEach { e.remove(it) }
        e.apply()
    }

    private companion object {
        const val DATEI = "evmenix_tresor"
        // Die Namen, die Loeschregel für Tag und Entwürfe kennt.
        const val TAG = "tag"
        const val TAG_AM = "tag_am"
        const val ENTWURF = "entwurf_"
        const val ENTWURF_AM = "entwurf_am_"
        const val ABLAGE = "ablage_"
    }
}
