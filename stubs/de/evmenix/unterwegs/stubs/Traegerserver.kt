// Ersatz für den Server des Trägers, für die Tests und den Start aus dem README: ein kleiner
// HTTP-Server (JDK com.sun.net.httpserver, org.json), nur auf 127.0.0.1, der `/unterwegs/v1/…` so
// bedient, wie daten/Verbindung.kt fragt: Bearer-Schlüssel, JSON-Leiber, `{"fehler": wort}` mit
// HTTP-Status, Downloads mit HTTP-Range. Die Daten liegen im Speicher, gesät aus stubs/traeger.json;
// was ein POST ändert, zeigt der nächste GET.
// Jeder Bereich der App trägt seine Wege in einer eigenen Datei dieses Pakets ein
// (`internal fun Traegerserver.<bereich>Wege()` mit `weg(…)`) und eine Zeile in `bereiche` unten.
package de.evmenix.unterwegs.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Eine Anfrage: Methode, Pfad unter /unterwegs/v1/, die Platzhalter des Musters, die Fragen (`?a=b`), Köpfe und Leib. */
class Anfrage(
    val methode: String,
    val pfad: String,
    val teile: Map<String, String>,
    val fragen: Map<String, String>,
    private val austausch: HttpExchange,
    /** Der rohe Leib, etwa bei `hochladen`. */
    val roh: ByteArray,
) {
    fun kopf(name: String): String? = austausch.requestHeaders.getFirst(name)
    fun teil(name: String): String = teile.getValue(name)
    val mime: String? get() = kopf("Content-Type")
    /** Der JSON-Leib; ohne Leib ein leeres Objekt. */
    val inhalt: JSONObject by lazy { if (roh.isEmpty()) JSONObject() else JSONObject(String(roh, Charsets.UTF_8)) }
    val schluessel: String? get() = kopf("Authorization")?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
}

class Antwort(
    val status: Int,
    val leib: ByteArray,
    val mime: String = "application/json; charset=utf-8",
    val koepfe: Map<String, String> = emptyMap(),
    /** Die angekündigte Länge, wenn sie über [leib] hinausgeht: die Antwort bricht dann nach [leib] ab. */
    val laenge: Long? = null,
)

/** Ablehnung mit HTTP-Status und dem Fehlerwort, das die App auswertet. */
class Abgelehnt(val status: Int, val wort: String) : Exception(wort)

fun ok(json: JSONObject = JSONObject().put("ok", true)) = Antwort(200, json.toString().toByteArray())

fun fehler(status: Int, wort: String) = Antwort(status, JSONObject().put("fehler", wort).toString().toByteArray())

/** Liest die Saat stubs/traeger.json vom Klassenpfad. */
fun saatLesen(): JSONObject = JSONObject(
    Traegerserver::class.java.getResourceAsStream("/traeger.json")!!.use { it.readBytes() }.toString(Charsets.UTF_8),
)

class Traegerserver(saat: JSONObject = saatLesen()) {

    /** Der ganze Stand im Speicher, aus der Saat mit Daten statt Tagesabständen. Nur unter `synchronized(server)` anfassen. */
    val daten: JSONObject = datiert(JSONObject(saat.toString()), LocalDate.now()) as JSONObject

    /** Angemeldete Geräte: Schlüssel → fk. */
    val sitzungen = mutableMapOf<String, Int>()

    /** Falsche Passwörter je E-Mail seit der letzten gelungenen Anmeldung. */
    internal val fehlversuche = mutableMapOf<String, Int>()

    private class Weg(val methode: String, val muster: List<String>, val behandlung: (Anfrage) -> Antwort)

    private val wege = mutableListOf<Weg>()

    /** Die Bereiche der App; ein neuer Bereich trägt hier eine Zeile ein. */
    private val bereiche: List<Traegerserver.() -> Unit> = listOf(
        Traegerserver::anmeldungWege,
        Traegerserver::termineWege,
        Traegerserver::kachelnWege,
        Traegerserver::abwesenheitenWege,
        Traegerserver::familienWege,
        Traegerserver::geburtstageWege,
        Traegerserver::fahrtkostenWege,
        Traegerserver::handgeldWege,
        Traegerserver::aufgabenWege,
        Traegerserver::vertretungWege,
        Traegerserver::abrechnungWege,
        Traegerserver::jugendamtWege,
        Traegerserver::standortWege,
        Traegerserver::googleWege,
        Traegerserver::hinweiseWege,
        Traegerserver::versionWege,
        Traegerserver::dokumentationWege,
        Traegerserver::moderationWege,
        Traegerserver::teamWege,
        Traegerserver::klientenchatWege,
    )

    init {
        bereiche.forEach { it(this) }
    }

    private var server: HttpServer? = null
    private var arbeiter: ExecutorService? = null

    /** Startet auf 127.0.0.1 (Port 0: ein freier) und gibt den Port zurück. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val a = Executors.newCachedThreadPool { r -> Thread(r, "traegerserver").apply { isDaemon = true } }
        s.executor = a
        s.createContext("/") { bedienen(it) }
        s.start()
        server = s
        arbeiter = a
        return s.address.port
    }

    /** Hält sofort an; danach kommt keine Verbindung mehr zustande. */
    fun stop() {
        server?.stop(0)
        arbeiter?.shutdownNow()
        server = null
        arbeiter = null
    }

    /** Trägt einen Weg ein; [muster] wie "termine/dienst/{id}", die Platzhalter liest [Anfrage.teil]. */
    fun weg(methode: String, muster: String, behandlung: (Anfrage) -> Antwort) {
        wege += Weg(methode, muster.split('/'), behandlung)
    }

    /** Feste Teile gehen vor Platzhaltern: von den passenden Wegen der mit den wenigsten. */
    private fun finden(methode: String, teile: List<String>): Pair<Weg, Map<String, String>>? =
        wege.filter { it.methode == methode && it.muster.size == teile.size }
            .mapNotNull { w ->
                val werte = mutableMapOf<String, String>()
                val passt = w.muster.indices.all { i ->
                    val m = w.muster[i]
                    if (m.startsWith("{") && m.endsWith("}")) {
                        werte[m.substring(1, m.length - 1)] = teile[i]
                        true
                    } else m == teile[i]
                }
                if (passt) w to werte else null
            }
            .minByOrNull { (_, werte) -> werte.size }

    private fun bedienen(x: HttpExchange) {
        val antwort = try {
            val roh = x.requestBody.use { it.readBytes() }
            val pfad = x.requestURI.rawPath
            if (!pfad.startsWith(WURZEL)) {
                // Kein Pfad der API: ohne JSON, die App liest das als falsche Adresse.
                Antwort(404, ByteArray(0), "text/plain")
            } else {
                val teile = pfad.removePrefix(WURZEL).split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
                val fragen = (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                        URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
                }
                synchronized(this) {
                    zuAlt(x) ?: run {
                        val (weg, werte) = finden(x.requestMethod, teile) ?: throw Abgelehnt(404, "unbekannt")
                        weg.behandlung(Anfrage(x.requestMethod, teile.joinToString("/"), werte, fragen, x, roh))
                    }
                }
            }
        } catch (e: Abgelehnt) {
            fehler(e.status, e.wort)
        } catch (e: Exception) {
            e.printStackTrace()
            fehler(if (e is org.json.JSONException) 400 else 500, "unbekannt")
        }
        try {
            antwort.koepfe.forEach { (k, v) -> x.responseHeaders.set(k, v) }
            x.responseHeaders.set("Content-Type", antwort.mime)
            x.sendResponseHeaders(antwort.status, antwort.laenge ?: if (antwort.leib.isEmpty()) -1 else antwort.leib.size.toLong())
            if (antwort.leib.isNotEmpty()) x.responseBody.use { it.write(antwort.leib); it.flush() }
        } finally {
            x.close()
        }
    }

    /** Eine App unter der Mindestversion des Trägers bekommt „zu_alt"; `verlangt`: das Update ist Pflicht. */
    private fun zuAlt(x: HttpExchange): Antwort? {
        val version = x.requestHeaders.getFirst("X-EvmeNix-Version")?.toLongOrNull() ?: return null
        if (version >= traeger.optLong("mindestversion")) return null
        return Antwort(426, JSONObject().put("fehler", "zu_alt").put("verlangt", true).toString().toByteArray())
    }

    /**
     * Eine Datei als Antwort. Mit `Range: bytes=a-` (oder `a-b`) 206 mit dem Teil samt Content-Range,
     * 416, wenn der Bereich nicht in der Datei liegt; ohne Range 200 mit allem.
     */
    fun datei(a: Anfrage, bytes: ByteArray, mime: String): Antwort {
        val bereich = a.kopf("Range")?.removePrefix("bytes=")
            ?: return Antwort(200, bytes, mime, mapOf("Accept-Ranges" to "bytes"))
        val anfang = bereich.substringBefore('-').toIntOrNull()
        val ende = bereich.substringAfter('-').toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (anfang == null || anfang >= bytes.size || anfang > ende) {
            return Antwort(416, ByteArray(0), mime, mapOf("Content-Range" to "bytes */${bytes.size}"))
        }
        return Antwort(206, bytes.copyOfRange(anfang, ende + 1), mime, mapOf("Content-Range" to "bytes $anfang-$ende/${bytes.size}"))
    }

    // ---- Stand ----------------------------------------------------------------

    val traeger: JSONObject get() = daten.getJSONObject("traeger")

    fun heute(): LocalDate = LocalDate.now()

    /** Die Objekte der Liste [name] (Änderungen an ihnen ändern den Stand); fehlt sie, leer. */
    fun liste(name: String): List<JSONObject> {
        val a = daten.optJSONArray(name) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    fun fachkraft(fk: Int): JSONObject? = liste("fachkraefte").firstOrNull { it.optInt("fk") == fk }

    /**
     * Die Fachkraft zum Schlüssel der Anfrage. Wie der Server des Trägers lehnt es ab: ohne gültigen
     * Schlüssel „abgemeldet" (401), gesperrt „gesperrt", noch nicht freigeschaltet „wartet" (je 403).
     */
    fun ich(a: Anfrage): JSONObject {
        val f = a.schluessel?.let { sitzungen[it] }?.let { fachkraft(it) } ?: throw Abgelehnt(401, "abgemeldet")
        if (f.optBoolean("gesperrt")) throw Abgelehnt(403, "gesperrt")
        if (f.optString("status") != "frei") throw Abgelehnt(403, "wartet")
        return f
    }

    internal fun neuerSchluessel(): String =
        ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- Was die Verwaltung des Trägers tut (für Tests) -------------------------

    private fun perMail(email: String): JSONObject =
        liste("fachkraefte").first { it.optString("email").equals(email.trim(), ignoreCase = true) }

    /** Meldet alle Geräte der Fachkraft ab: der nächste Ruf mit ihrem Schlüssel bekommt „abgemeldet". */
    fun abmelden(email: String) {
        synchronized(this) {
            val fk = perMail(email).optInt("fk")
            sitzungen.values.removeAll { it == fk }
        }
    }

    /** Sperrt die Fachkraft (oder hebt die Sperre auf): jede Anfrage und Anmeldung bekommt „gesperrt". */
    fun sperren(email: String, gesperrt: Boolean = true) {
        synchronized(this) { perMail(email).put("gesperrt", gesperrt) }
    }

    /** Schaltet eine wartende Fachkraft frei; `stand` antwortet danach „frei". */
    fun freigeben(email: String) {
        synchronized(this) { perMail(email).put("status", "frei") }
    }

    companion object {
        const val WURZEL = "/unterwegs/v1/"

        /** Felder, deren ganze Zahl in der Saat ein Abstand in Tagen zu heute ist. */
        private val TAGE = setOf("tag", "von", "bis", "faellig", "am", "geburtstag")

        /** Listen, deren Zahlen keine Tage sind: „von" einer Vertretungsanfrage ist die Nummer der Fachkraft, die fragt. */
        private val OHNE_TAGE = setOf("anfragen")

        /**
         * Setzt die Daten der Saat ein (außer in [OHNE_TAGE]): eine Zahl unter [TAGE] wird zum ISO-Datum (0 heute, -1 gestern),
         * „monat" zum Monat (-1 der vorige); ein „geburtstag" bekommt das Jahr aus „jahrgang".
         */
        private fun datiert(o: Any?, heute: LocalDate): Any? {
            when (o) {
                is JSONObject -> for (k in o.keys().asSequence().toList()) {
                    val v = o.get(k)
                    when {
                        v is Int && k in TAGE -> {
                            val d = heute.plusDays(v.toLong())
                            o.put(k, (if (k == "geburtstag") d.withYear(o.optInt("jahrgang", d.year)) else d).toString())
                        }
                        v is Int && k == "monat" -> o.put(k, YearMonth.from(heute).plusMonths(v.toLong()).toString())
                        k in OHNE_TAGE -> {}
                        else -> datiert(v, heute)
                    }
                }
                is JSONArray -> for (i in 0 until o.length()) datiert(o.get(i), heute)
            }
            return o
        }
    }
}

/** Startet den Ersatzserver allein auf dem Port des ersten Arguments (sonst 8080) und läuft bis zum Abbruch. */
fun main(args: Array<String>) {
    val port = Traegerserver().start(args.firstOrNull()?.toInt() ?: 8080)
    println("traeger.localhost:$port")
    Thread.currentThread().join()
}
