/*
 * Asks the server for the route distance and writes the result into the caller's states. The
 * calculating flag is cleared afterwards, whether the request succeeded or failed.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/** Streckenlänge für die eingegebene Route, vom Server berechnet.
 *  Arbeitet auf den Mutable-States des Aufrufers, keine eigene Kopie. */
internal suspend fun entfernungHolen(
    sitzung: Sitzung,
    fahrtVon: MutableState<String>,
    fahrtNach: MutableState<String>,
    fahrtEinfach: MutableState<Boolean>,
    rechnetEntfernung: MutableState<Boolean>,
    entfernungSatz: MutableState<String?>,
    fahrtKm: MutableState<String>,
    keinNetz: String,
    serverFehler: String,
) {
    val antwort = sitzung.fahrtSchicken(
        "fahrtkosten/entfernung",
        JSONObject()
            .put("von", fahrtVon.value.trim())
            .put("nach", fahrtNach.value.trim())
            .put("einfach", fahrtEinfach.value)
    )
    antwort.onSuccess {
        entfernungSatz.value = it.optNonBlankString("meldung")
        // The kilometre field changes only when the reply has ok set to true and a non-null km.
        // Otherwise any value the user already typed stays.
        if (it.optBoolean("ok") && !it.isNull("km")) {
            fahrtKm.value = kommazahl(it.optDouble("km"))
        }
    }.onFailure {
        // ohneNetz picks which of the two caller-supplied texts is shown.
        entfernungSatz.value = if (ohneNetz(it)) keinNetz else serverFehler
    }
    rechnetEntfernung.value = false
}
