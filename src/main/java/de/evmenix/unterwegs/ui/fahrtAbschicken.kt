package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Beleg
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/** Verschickt eine fertige Fahrt und räumt danach auf: bei Erfolg oder Ablage auf dem Gerät
 *  leere Quittungen und kein Parkbeleg, bei Ablehnung oder Fehler bleiben Belege und
 *  Parkbeleg im Formular stehen. */
internal suspend fun fahrtAbschicken(
    sitzung: Sitzung,
    body: JSONObject?,
    titel: String,
    monat: String,
    belege: List<Beleg>,
    parkenBeleg: Beleg?,
    quittungPflicht: Boolean,
    ohneQuittungSatz: String,
    quittungWartetSatz: String,
    bestaetigung: (String, String, Boolean) -> Unit,
    aufDemHandySatz: String,
    serverFehler: String,
    quittungen: MutableState<String>,
    parkschein: MutableState<String?>,
    speichert: MutableState<Boolean>,
    context: Context,
    fehler: MutableState<String>,
) {
    // body!! throws if the caller passes null, so the body must be built before this call.
    when (val tat = sitzung.fahrtTun(
        "fahrtkosten/fahrt", body!!, titel, monat,
        emptyList<Int>(), belege, parkenBeleg
    )) {
        is Sitzung.FahrtTat.Da -> {
            quittungen.value = ""
            parkschein.value = null
            // The missing-receipt note is added only when receipts are required, none arrived and
            // none is still pending, e.g. required with 0 received and nothing waiting.
            val text = if (quittungPflicht && tat.quittungen == 0 && !tat.quittungWartet)
                "${tat.json.optString("meldung")} $ohneQuittungSatz"
            else
                tat.json.optString("meldung")
            // A pending receipt appends quittungWartetSatz instead, so at most one of the two
            // notes ends up in the message.
            val gesagt = if (tat.quittungWartet) "$text $quittungWartetSatz" else text
            speichert.value = false
            bestaetigung(gesagt, monat, false)
        }
        // Fahrt wurde auf dem Gerät abgelegt und wird später übertragen
        Sitzung.FahrtTat.AufDemHandy -> {
            quittungen.value = ""
            parkschein.value = null
            speichert.value = false
            bestaetigung(
                String.format(aufDemHandySatz, titel), monat, true
            )
        }
        // der Server hat die Fahrt abgelehnt: Belege und Parkbeleg bleiben stehen, die Meldung
        // des Servers wird als Fehler gezeigt
        is Sitzung.FahrtTat.Abgelehnt -> {
            // Receipts are kept as one newline-joined string so the form can show them again; an
            // empty belege list gives an empty string.
            quittungen.value = belege.joinToString("\n") {
                quittungMerken(context, it)
            }
            parkschein.value = parkenBeleg?.let { quittungMerken(context, it) }
            fehler.value = tat.json.optNonBlankString("meldung")
                ?: serverFehler
            speichert.value = false
        }
        // Fehler beim Senden: Belege und Eingaben bleiben stehen.
        is Sitzung.FahrtTat.Fehler -> {
            quittungen.value = belege.joinToString("\n") {
                quittungMerken(context, it)
            }
            parkschein.value = parkenBeleg?.let { quittungMerken(context, it) }
            fehler.value = serverFehler
            speichert.value = false
        }
    }
}
