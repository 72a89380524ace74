/*
 * Posts an empty JSON object to the restore address of one change and, on success, hands the reply
 * along with every state holder and both message texts to nachHandlung. The caller owns the
 * coroutine scope and all MutableState values; this function only passes them on and writes into
 * fehler itself.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState

import de.evmenix.unterwegs.daten.Sitzung

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Stellt eine Änderung aus dem Verlauf wieder her und lädt danach neu.

internal suspend fun aenderungWiederherstellen(
    sitzung: Sitzung,
    aenderung: JaAenderung,
    scope: CoroutineScope,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    keinNetz: String,
    serverFehler: String,
) {
    // The change is named only by its id in the path, so change 7 gives
    // jugendamt/verlauf/7/wiederherstellen.
    val adresse = "jugendamt/verlauf/${aenderung.id}/wiederherstellen"
    // A network failure puts keinNetz into fehler; any other failure puts serverFehler there.
    sitzung.schicken(adresse, JSONObject())
        .onSuccess { nachHandlung(scope, satz, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler, it) }
        .onFailure { fehler.value = if (ohneNetz(it)) keinNetz else serverFehler }
}
