package de.evmenix.unterwegs.daten

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zugang zur Server-API unter `/unterwegs/v1/…`. */
class Verbindung(
    private val adresse: String,
    private val entwicklung: Boolean,
    /** Versionscode dieses Builds; geht als Kopf mit jeder Anfrage, wenn größer 0. */
    private val version: Long = 0,
) {
    /** Ergebnis jeder Anfrage. `Ok` trägt das Antwort-JSON, `Fehler` ein `{"fehler":…}`-Wort
     *  unverändert durch. */
    sealed interface Antwort {
        data class Ok(val json: JSONObject) : Antwort
        /** @param code HTTP-Status; 0, wenn die Anfrage nicht beim Server ankam. */
        data class Fehler(val wort: String, val code: Int = 0) : Antwort
    }

    suspend fun get(pfad: String, schluessel: String?): Antwort =
        senden("GET", pfad, schluessel, null, null)

    suspend fun post(pfad: String, schluessel: String?, inhalt: JSONObject): Antwort =
        senden("POST", pfad, schluessel, inhalt, null)

    /** Lädt rohe Bytes hoch. Anders als [post] geht kein JSON hinein —
     *  die Datei wird binär im Leib geschickt; die Antwort bleibt der gewohnte JSON-Umschlag. */
    suspend fun hochladen(pfad: String, schluessel: String?, bytes: ByteArray, mime: String): Antwort =
        senden("POST", pfad, schluessel, null, bytes to mime)

    private suspend fun senden(
        art: String,
        pfad: String,
        schluessel: String?,
        inhalt: JSONObject?,
        datei: Pair<ByteArray, String>?,
    ): Antwort = withContext(Dispatchers.IO) {
        val ziel = ziel(pfad) ?: return@withContext Antwort.Fehler("adresse")
        val c = try {
            ziel.first.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return@withContext Antwort.Fehler("adresse")
        }
        try {
            c.requestMethod = art
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("Accept", "application/json")
            if (version > 0) c.setRequestProperty("X-EvmeNix-Version", version.toString())
            ziel.second?.let { c.setRequestProperty("Host", it) }
            schluessel?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (inhalt != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(inhalt.toString().toByteArray(Charsets.UTF_8)) }
            }
            if (datei != null) {
                // größere Uploads brauchen mehr als die 20 s des Normalfalls
                c.readTimeout = 60_000
                c.doOutput = true
                c.setFixedLengthStreamingMode(datei.first.size)
                c.setRequestProperty("Content-Type", datei.second)
                c.outputStream.use { it.write(datei.first) }
            }
            val status = c.responseCode
            val text = (if (status >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                null
            }
            when {
                status in 200..299 && json != null -> Antwort.Ok(json)
                status == 422 && json != null && json.has("ok") ->
                    Antwort.Ok(json)
                json != null && json.has("fehler") -> {
                    if (json.optString("fehler") == "zu_alt") zuAltVerlangt = json.optBoolean("verlangt")
                    Antwort.Fehler(json.optString("fehler"), status)
                }
                status == 404 -> Antwort.Fehler("adresse", status)
                json != null -> Antwort.Fehler("unbekannt", status)
                else -> Antwort.Fehler("adresse", status)
            }
        } catch (e: UnknownHostException) {
            Antwort.Fehler("adresse")
        } catch (e: IOException) {
            Log.w("", "Verbindung: ${e.javaClass.simpleName}: ${e.message}")
            Antwort.Fehler("kein_netz")
        } finally {
            c.disconnect()
        }
    }

    /**
     * Lädt eine geschützte Datei nach [ziel]; eine schon vorhandene Teildatei wird per
     * HTTP-Range fortgesetzt. Returns: 200, wenn alle gemeldeten Bytes da sind,
     * [LADEN_UNTERBROCHEN] bei Abbruch oder unvollständiger Länge, [LADEN_KEIN_NETZ],
     * wenn keine Verbindung zustande kam, [LADEN_SCHREIBEN], wenn die Datei nicht
     * beschreibbar ist, sonst den HTTP-Status.
     *
     * @param fortschritt (geladen, gesamt) auf dem Hauptthread; gesamt < 0 = Länge unbekannt.
     */
    suspend fun laden(
        pfad: String,
        schluessel: String,
        ziel: File,
        fortschritt: (geladen: Long, gesamt: Long) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        val z = ziel(pfad) ?: return@withContext LADEN_KEIN_NETZ
        val c = try {
            z.first.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return@withContext LADEN_KEIN_NETZ
        }
        // bereits vorhandene Bytes; Startpunkt des angefragten Bereichs
        val anfang = if (ziel.isFile) ziel.length() else 0L
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            z.second?.let { c.setRequestProperty("Host", it) }
            c.setRequestProperty("Authorization", "Bearer $schluessel")
            if (version > 0) c.setRequestProperty("X-EvmeNix-Version", version.toString())
            if (anfang > 0) c.setRequestProperty("Range", "bytes=$anfang-")
            val status = try {
                c.responseCode
            } catch (e: IOException) {
                Log.w("", "Laden: ${e.javaClass.simpleName}: ${e.message}")
                return@withContext LADEN_KEIN_NETZ
            }
            if (status == 416) {
                // Bereich nicht erfüllbar: Teildatei verwerfen, der nächste Ruf lädt von vorn.
                ziel.delete()
                return@withContext LADEN_UNTERBROCHEN
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                return@withContext status // sonstiger HTTP-Status geht unverändert zurück
            }
            val fortsetzen = status == HttpURLConnection.HTTP_PARTIAL
            if (!fortsetzen) ziel.delete() // Server kennt den Bereich nicht → von vorn
            var geladen = if (fortsetzen) anfang else 0L
            val laenge = c.contentLengthLong // Rest bei 206, sonst Gesamtlänge
            val gesamt = if (laenge > 0) geladen + laenge else -1L
            withContext(Dispatchers.Main) { fortschritt(geladen, gesamt) }
            var zuletzt = geladen
            val ergebnis = try {
                val aus = try {
                    FileOutputStream(ziel, fortsetzen)
                } catch (e: IOException) {
                    return@withContext LADEN_SCHREIBEN
                }
                aus.use { out ->
                    c.inputStream.use { eingabe ->
                        val puffer = ByteArray(65_536)
                        while (true) {
                            val lies = try {
                                eingabe.read(puffer)
                            } catch (e: IOException) {
                                Log.w("", "Laden unterbrochen bei $geladen: ${e.javaClass.simpleName}")
                                return@withContext LADEN_UNTERBROCHEN
                            }
                            if (lies < 0) break
                            // Schreibfehler zählen nicht als Netzabbruch.
                            try { out.write(puffer, 0, lies) } catch (e: IOException) { return@withContext LADEN_SCHREIBEN }
                            geladen += lies
                            if (geladen - zuletzt > 256 * 1024) {
                                zuletzt = geladen
                                withContext(Dispatchers.Main) { fortschritt(geladen, gesamt) }
                            }
                        }
                    }
                }
                // Lückenloses Eintreffen ist Pflicht: gemeldete Länge unerreicht → Stummel.
                if (gesamt > 0 && geladen != gesamt) LADEN_UNTERBROCHEN else 200
            } catch (e: IOException) {
                LADEN_UNTERBROCHEN
            }
            ergebnis
        } finally {
            c.disconnect()
        }
    }

    /** URL samt Host für den Kopf (null bei direktem Weg). */
    private fun ziel(pfad: String): Pair<URL, String?>? {
        val roh = adresse.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
        if (roh.isEmpty() || roh.contains(' ')) return null
        return try {
            val host = roh.substringBefore('/').lowercase()
            val ortsTest = entwicklung && host.substringBefore(':').endsWith(".localhost")
            if (ortsTest) {
                // Entwicklung: `*.localhost` geht direkt an 127.0.0.1, der Name steht im Host-Kopf.
                val port = host.substringAfter(':', "80")
                URL("http://127.0.0.1:$port/unterwegs/v1/$pfad") to host
            } else {
                URL("https://$host/unterwegs/v1/$pfad") to null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Adresse der Seite „Passwort vergessen" auf dem Server, oder null ohne Adresse. */
    fun passwortVergessen(): String? {
        val host = adresse.trim().removePrefix("https://").removePrefix("http://")
            .trimEnd('/').substringBefore('/')
        return if (host.isEmpty()) null else "https://$host/passwort-vergessen"
    }

    companion object {
        /** Laden abgebrochen oder unvollständig; ein erneuter Ruf setzt fort. */
        const val LADEN_UNTERBROCHEN = -2
        /** Keine Verbindung zustande gekommen. */
        const val LADEN_KEIN_NETZ = -1
        /** Zieldatei ließ sich nicht öffnen oder beschreiben. */
        const val LADEN_SCHREIBEN = -3

        /** Zuletzt vom Server gemeldetes `verlangt` zur Meldung über eine zu alte Version. */
        @Volatile
        var zuAltVerlangt: Boolean = false
    }
}
