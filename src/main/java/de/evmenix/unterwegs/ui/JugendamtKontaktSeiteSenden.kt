/*
 * Sends an edit of one youth-office contact to the server and reports the outcome. angabenCallback
 * builds a JSON object holding only the changed fields and launches jugendamtKontaktSeiteSenden in
 * the given scope. That function posts the object to jugendamt/<id>, closes the edit sheet on
 * success, hands over to nachHandlung and finally calls fertig.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Eine Änderung an einem Kontakt absenden und das Ergebnis weiterreichen.
private suspend fun jugendamtKontaktSeiteSenden(
    sitzung: Sitzung, id: Int, inhalt: JSONObject, fertig: (String?) -> Unit,
    aendern: MutableState<Boolean>, scope: CoroutineScope,
    satz: MutableState<String?>, fehler: MutableState<String?>,
    k: MutableState<JaKontakt?>, familien: MutableState<Int>, kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>, darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>, keinNetz: String, serverFehler: String
) {
    // Only one of the two branches runs, and each calls fertig once: null for an ok answer, the
    // server's message when it refuses, and one of the two passed-in texts when the request itself
    // fails.
    sitzung.schicken("jugendamt/$id", inhalt)
        .onSuccess { ergebnis ->
            if (ergebnis.ok) {
                // The sheet is closed before the follow-up work, so it is already hidden when
                // nachHandlung runs.
                aendern.value = false
                // nachHandlung gets the same scope and state holders plus the server result, and
                // runs only for an ok answer.
                nachHandlung(scope, satz, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler, ergebnis)
            }
            fertig(if (ergebnis.ok) null else ergebnis.meldung)
        }
        .onFailure { fehlschlag ->
            fertig(if (fehlschlag.ohneNetz()) keinNetz else serverFehler)
        }
}

/**
 * Speichern im Blatt „Angaben ändern“: schickt nur die Felder, die sich gegenüber dem gespeicherten
 * Kontakt [k] geändert haben. Amt und Anrede lassen sich hier nicht ändern.
 */
internal fun angabenCallback(
    k: JaKontakt, scope: CoroutineScope, sitzung: Sitzung, id: Int,
    aendern: MutableState<Boolean>, satz: MutableState<String?>, fehler: MutableState<String?>,
    kontakt: MutableState<JaKontakt?>, familien: MutableState<Int>, kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>, darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>, keinNetz: String, serverFehler: String,
    amt: Int, anrede: String, name: String, telefon: String, email: String, fertig: (String?) -> Unit,
) {
    // Each field is compared with the stored contact and put only when it differs. If nothing
    // changed, the object stays empty and is still sent.
    val delta = JSONObject()
    if (name != k.name) delta.put("name", name)
    // A missing phone number counts as empty text: k.telefon = null with telefon = "" adds
    // nothing, while "0301234" would be put.
    if (telefon != (k.telefon ?: "")) delta.put("telefon", telefon)
    if (email != (k.email ?: "")) delta.put("email", email)
    // Returns at once, and the request and fertig run later in scope.
    scope.launch {
        jugendamtKontaktSeiteSenden(
            sitzung, id, delta, fertig, aendern, scope, satz, fehler, kontakt, familien, kolleginnen,
            verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler,
        )
    }
}
