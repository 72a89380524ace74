// Ersatzserver, Bereich App-Aktualisierung (J30): GET version, die Fassung, die der Träger anbietet
// (version, name, groesse, neu, zurueckgesetzt; ein mitgeschickter Fehler des letzten Versuchs wird
// unter „fehler" gesammelt), und GET version/paket, ihr Paket (stubs/paket.bin, mit Range
// fortsetzbar; jeder Abruf steht mit seinem Anfang unter „abrufe"). Saat: „version". Ein Test stellt
// unter „abbrechen_nach" ein, nach wie vielen Bytes der nächste Abruf abreißt.
package de.evmenix.unterwegs.stubs

import org.json.JSONArray
import org.json.JSONObject

/** Das Paket der angebotenen Fassung. */
private val PAKET: ByteArray by lazy {
    Traegerserver::class.java.getResourceAsStream("/paket.bin")!!.use { it.readBytes() }
}

/** Die Liste [name] in [o], angelegt, wenn sie fehlt. */
private fun reihe(o: JSONObject, name: String): JSONArray = o.optJSONArray(name) ?: JSONArray().also { o.put(name, it) }

internal fun Traegerserver.versionWege() {
    weg("GET", "version") { a ->
        ich(a)
        val v = daten.getJSONObject("version")
        a.fragen["fehler"]?.let { reihe(v, "fehler").put(it) }
        ok(
            JSONObject().put("version", v.optLong("version")).put("name", v.optString("name"))
                .put("groesse", PAKET.size).put("neu", v.optJSONArray("neu") ?: JSONArray())
                .put("zurueckgesetzt", v.optBoolean("zurueckgesetzt")),
        )
    }
    weg("GET", "version/paket") { a ->
        ich(a)
        val v = daten.getJSONObject("version")
        reihe(v, "abrufe").put(a.kopf("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0)
        val antwort = datei(a, PAKET, "application/vnd.android.package-archive")
        val nach = v.optInt("abbrechen_nach", -1)
        v.remove("abbrechen_nach")
        if (nach < 0 || nach >= antwort.leib.size) antwort
        else Antwort(antwort.status, antwort.leib.copyOf(nach), antwort.mime, antwort.koepfe, antwort.leib.size.toLong())
    }
}
