package de.evmenix.unterwegs.daten

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.security.SecureRandom
import java.time.LocalDate
import kotlinx.coroutines.delay
import org.json.JSONObject

// This file holds the login, QR and code handling, the day's tag loading and the calendar
// state of the Sitzung class. The remaining members are declared in its other parts.
// Members used here and declared in other parts:
//   zuAlt, seite, tag, tagOhneNetz, laedt (with private setters)
//   var freischaltCode: String?
//   var adresseVorschlag
//   private fun verbindung(adresse: String? = ...): Verbindung
//   private fun handyName(): String
//   private fun ablehnungVerarbeiten(wort: String)
//   class QrAnmeldung(adresse, code)
class Sitzung(private val tresor: Tresor, private val entwicklung: Boolean) {
    enum class Seite { Anmelden, Wartet, Drin, Abgemeldet, Gesperrt, Moderation }

    var qrAnmeldung by mutableStateOf<QrAnmeldung?>(null)

    // Wertet den Inhalt eines gescannten Codes aus. Links, die zu keinem erlaubten Träger
    // gehören oder keinen bekannten Weg haben, werden still ignoriert.
    fun codeLesen(inhalt: String): Boolean {
        val netz = runCatching { URI(inhalt.trim()) }.getOrNull() ?:
            return false
        val adresse = netz.host?.let { traegerAdresse(it, netz.port) } ?: return false
        val wege = (netz.path ?: "").trim(*charArrayOf()).split(*charArrayOf())
        return when {
            // Freischalt-Code: wird vorausgefüllt, die Adresse ebenso
            wege.size == 3 && wege[0] == "unterwegs" && wege[1] == "" && wege[2].isNotBlank() -> {
                freischaltCode = wege[2]
                adresseVorschlag = adresse
                true
            }
            wege == listOf("unterwegs", "anmelden") -> {
                adresseVorschlag = adresse
                true
            }
            wege.size == 3 && wege[0] == "unterwegs" && wege[1] == "" && QR_CODE.matches(wege[2]) -> {
                qrAnmeldung = QrAnmeldung(adresse, wege[2])
                true
            }
            else -> false
        }
    }

    // App-Link mit Code und Adresse: nur ein gültiger Code an einem erlaubten Träger
    // führt zur QR-Anmeldung.
    fun qrAusLink(code: String?, adresse: String?) {
        if (code == null || !QR_CODE.matches(code)) return
        if (adresse.isNullOrBlank()) return
        val n = adresse.trim().substringBefore('/')
        val host = n.substringBefore(':')
        val port = n.substringAfter(':', "").toIntOrNull()
        traegerAdresse(host, port ?: -1)?.let { qrAnmeldung = QrAnmeldung(it, code) }
    }

    // Meldet das Gerät mit einem frischen Geheimnis an und fragt danach bis zu drei Minuten
    // lang alle zwei Sekunden den Stand ab. Liefert null bei Erfolg, sonst das Fehlerwort.
    suspend fun qrAnmelden(q: QrAnmeldung): String? {
        val geheim = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "".format(it) }
        val verbindung = verbindung(q.adresse)
        val antwort = verbindung.post("anmelden/qr", null, JSONObject()
            .put("code", q.code).put("geheim", geheim).put("handy", handyName()))
        if (antwort is Verbindung.Antwort.Fehler) return antwort.wort
        val stand = JSONObject().put("code", q.code).put("geheim", geheim)
        val ende = System.currentTimeMillis() + 180_000
        while (true) {
            if (System.currentTimeMillis() >= ende) return "qr_code"
            delay(2_000)
            val akt = verbindung.post("anmelden/qr/stand", null, stand)
            if (akt is Verbindung.Antwort.Ok && akt.json.has("schluessel")) {
                tresor.adresse = q.adresse
                tresor.schluessel = akt.json.optString("schluessel")
                tresor.name = akt.json.optString("name")
                seite = if (akt.json.optString("status") == "frei") Seite.Drin else Seite.Wartet
                qrAnmeldung = null
                return null
            }
            if (akt is Verbindung.Antwort.Fehler && akt.wort != "") return akt.wort
        }
    }

    // App-Link mit Adresse: füllt nur den Adress-Vorschlag.
    fun adresseAusLink(wert: String?) {
        if (wert.isNullOrBlank()) return
        val n = wert.trim().substringBefore('/')
        val host = n.substringBefore(':')
        val port = n.substringAfter(':', "").toIntOrNull()
        traegerAdresse(host, port ?: -1)?.let { adresseVorschlag = it }
    }

    // Nur Träger-Hosts sind erlaubt; in der Entwicklung auch .localhost, dort samt Port.
    private fun traegerAdresse(host: String, port: Int): String? {
        val h = host.lowercase()
        if (!Regex("").matches(h)) return null
        if (!h.endsWith(".beispiel.example")) {
            if (!entwicklung || !h.endsWith(".localhost")) return null
            if (port > 0) return "$h:$port"
        }
        return h
    }

    suspend fun freischalten(code: String): String? {
        val antwort = verbindung().post("freischalten", tresor.schluessel,
            JSONObject().put("code", code.trim()))
        when (antwort) {
            is Verbindung.Antwort.Ok -> {
                freischaltCode = null
                seite = Seite.Drin
                return null
            }
            is Verbindung.Antwort.Fehler -> {
                freischaltCode = null
                ablehnungVerarbeiten(antwort.wort); return antwort.wort
            }
        }
    }

    suspend fun tagLaden(): String? {
        laedt = true
        try {
            val antwort = verbindung().get("heute", tresor.schluessel)
            return when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    tag = tagAus(antwort.json)
                    tagOhneNetz = false; zuAlt = false
                    tresor.tagMerken(antwort.json.toString())
                    null
                }
                is Verbindung.Antwort.Fehler -> {
                    ablehnungVerarbeiten(antwort.wort)
                    // Ohne Verbindung bleibt ein vorhandener Tag stehen und wird als offline markiert.
                    if (antwort.wort == "" || antwort.wort == "adresse") tagOhneNetz = tag != null
                    antwort.wort
                }
            }
        } finally { laedt = false }
    }

    var googleVerbunden by mutableStateOf(false)
    var kalenderTag by mutableStateOf(LocalDate.now().toString())
    var kalenderFuer by mutableStateOf<Fachkraft?>(null)
    var kalenderAlle by mutableStateOf(false)
    private var kalenderStand = LocalDate.now().toString()
    var kalenderMeldung by mutableStateOf<String?>(null)

    val meinName get() = tresor.name

    fun fkTeil(trenner: Char): String {
        if (kalenderAlle) return trenner + "fk=alle"
        return kalenderFuer?.let { trenner + "" + it.fk } ?: ""
    }

    // -1 steht für alle Fachkräfte, null für die eigene Sicht.
    val kalenderSicht: Int?
        get() = if (kalenderAlle) -1 else kalenderFuer?.fk

    private fun sichtVon(t: Tag): Int? = if (t.alle) -1 else t.fuer?.fk

    // Beim Datumswechsel springt der Kalender auf heute zurück und vergisst Auswahl und Meldung.
    fun kalenderTagAuffrischen() {
        val heute = LocalDate.now().toString()
        if (kalenderStand != heute) {
            kalenderStand = heute
            kalenderTag = heute
            kalenderMeldung = null
            kalenderFuer = null
            kalenderAlle = false
        }
    }

    companion object {
        private val QR_CODE = Regex("")
    }
}
