package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Eine Änderung an einem Kontakt absenden und das Ergebnis weiterreichen.
private suspend fun jugendamtKontaktSeiteSenden(
    sitzung: Sitzung, id: Int, inhalt: JSONObject, fertig: (String?) -> Unit,
    aendern: MutableState<Boolean>, scope: CoroutineScope,
    satz: MutableState<String>, fehler: MutableState<String>,
    k: MutableState<JaKontakt?>, familien: MutableState<Int?>, kolleginnen: MutableState<Int?>,
    verlaufAn: MutableState<Boolean>, darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>, keinNetz: String, serverFehler: String
) {
    // A failed call never reaches the success branch, so `fertig` then gets either the no-network
    // or the server-error text.
    sitzung.schicken("jugendamt/$id", inhalt)
        .onSuccess { ergebnis ->
            if (ergebnis.ok) {
                // The edit mode closes only after the server accepts the change; on rejection the
                // form stays open with its input.
                aendern.value = false
                jaSpeichernNachHandlung(scope, satz, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler, ergebnis)
            }
            // `fertig` runs once either way: null on success, otherwise the server's own message.
            fertig(if (ergebnis.ok) null else ergebnis.meldung)
        }
        .onFailure { fehlschlag ->
            fertig(if (fehlschlag.ohneNetz()) keinNetz else serverFehler)
        }
}
