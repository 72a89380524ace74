/*
 * On success, the reply goes to nachHandlung together with every state holder of the caller. This
 * function itself only writes fehler, and only when the request fails.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Schickt für den Verlauf `vid` die E-Mail-Zustimmung ("ja" = true) und lädt danach neu.

internal suspend fun verlaufAnSenden(
    sitzung: Sitzung,
    vid: Int,
    scope: CoroutineScope,
    satz: MutableState<String>,
    fehler: MutableState<String>,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int?>,
    kolleginnen: MutableState<Int?>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    keinNetz: String,
    serverFehler: String,
) {
    // vid is placed in the path, so vid 12 gives jugendamt/verlauf/12/email.
    val adresse = "jugendamt/verlauf/$vid/email"
    // The value true is the only thing that sets this request apart from verlaufAbSenden, which
    // posts false to the same address.
    val versand = JSONObject().put("ja", true)
    // A failure without network shows keinNetz; any other failure shows serverFehler.
    sitzung.schicken(adresse, versand)
        .onSuccess { nachHandlung(scope, satz, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler, it) }
        .onFailure { fehler.value = if (ohneNetz(it)) keinNetz else serverFehler }
}
