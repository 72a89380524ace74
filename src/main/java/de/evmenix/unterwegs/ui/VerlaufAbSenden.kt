/*
 * Withdraws e-mail consent for one history entry by posting {"ja": false} to its e-mail address,
 * then forwards the reply with all of the caller's state holders to nachHandlung.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun verlaufAbSenden(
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
    // For vid 12 this is jugendamt/verlauf/12/email, the same address verlaufAnSenden uses to
    // grant consent.
    val adresse = "jugendamt/verlauf/$vid/email"
    val versand = JSONObject().put("ja", false)
    // On failure, fehler becomes keinNetz when ohneNetz holds and serverFehler otherwise; the
    // other states are left alone here.
    sitzung.schicken(adresse, versand)
        .onSuccess { nachHandlung(scope, satz, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler, it) }
        .onFailure { fehler.value = if (ohneNetz(it)) keinNetz else serverFehler }
}
