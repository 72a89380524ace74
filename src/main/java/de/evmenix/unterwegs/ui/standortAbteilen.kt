package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Standortlage
import org.json.JSONObject

private suspend fun standortAbteilen(
    sitzung: Sitzung,
    onLage: (Standortlage) -> Unit,
    kontext: Context,
    satz: MutableState<String>,
) {
    // Sends teilen=false; on success the new lage is passed on first, then the confirmation text
    // appears. Failures show a network or server message.
    sitzung.standortWaehlen(JSONObject().put("teilen", false))
        .onSuccess {
            onLage(it)
            satz.value = kontext.getString(R.string.wo_teilen_ist_aus)
        }.onFailure {
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}
