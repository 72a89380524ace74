package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Standortlage
import org.json.JSONObject

private suspend fun standortFreigeben(
    sitzung: Sitzung,
    onLage: (Standortlage) -> Unit,
    kontext: Context,
    satz: MutableState<String>,
) {
    // Sends teilen=true. Success only hands the lage to onLage and leaves satz untouched; failure
    // shows a network or server message.
    sitzung.standortWaehlen(JSONObject().put("teilen", true))
        .onSuccess { onLage(it) }
        .onFailure {
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}
