/*
 * Creates a new contact by sending all five form values to the server in one JSON object. On
 * success the entry sheet closes, the server's message is shown, and any returned state refills
 * both lists through jugendamtSeiteLesen.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

// Ein Kontakt eintragen
internal suspend fun jugendamtSeiteEintragen(
    amt: Int, anrede: String, name: String, telefon: String, email: String,
    sitzung: Sitzung, fertig: (String?) -> Unit, eintragen: MutableState<Boolean>,
    satz: MutableState<String?>,
    meine: MutableState<List<JaKontakt>?>, aemter: MutableState<List<JaAmt>>,
    keinNetz: String, serverFehler: String
) {
    val inhalt = JSONObject()
        .put("amt", amt).put("anrede", anrede).put("name", name)
        .put("telefon", telefon).put("email", email)
    sitzung.schicken("jugendamt", inhalt).onSuccess { e ->
        if (e.ok) {
            eintragen.value = false
            satz.value = e.meldung
            // Den mitgeschickten Stand übernehmen, falls vorhanden.
            e.stand?.let { jugendamtSeiteLesen(meine, aemter, it) }
        }
        // fertig gets null on success, otherwise the server's message or one of the two passed-in
        // failure texts.
        fertig(if (e.ok) null else e.meldung)
    }.onFailure { fehlschlag ->
        fertig(if (fehlschlag.ohneNetz()) keinNetz else serverFehler)
    }
}
