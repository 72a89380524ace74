package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Standortlage
import org.json.JSONObject

/**
 * The caller's wahl is sent unchanged. On success the lage state is replaced before the saved
 * message is shown; ohneNetz picks the failure text.
 */
private suspend fun standortWaehlenSpeichern(
    sitzung: Sitzung,
    wahl: JSONObject,
    kontext: Context,
    lage: MutableState<Standortlage?>,
    satz: MutableState<String>,
) {
    sitzung.standortWaehlen(wahl)
        .onSuccess {
            // Die gespeicherte Lage behält alles außer dieser Liste, die geleert wird.
            lage.value = it.copy(mitteilen = emptyList())
            satz.value = kontext.getString(R.string.wo_gespeichert)
        }.onFailure {
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}
