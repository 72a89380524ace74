package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import de.evmenix.unterwegs.daten.FamilienFaden
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun lambda1Lambda0(m: () -> Unit) {
    return
}

// Sends an action on the family thread unless one is already running; a success text
// goes to satz, an error to meldung, and the client list is refreshed afterwards.
internal fun klientFamilieSeiteFamilieTun(
    scope: CoroutineScope,
    sendet: MutableState<Boolean>,
    meldung: MutableState<String?>,
    satz: MutableState<String?>,
    sitzung: Sitzung,
    faden: MutableState<FamilienFaden?>,
    serverFehler: String,
    nichtGesendet: String,
    pfad: String,
    inhalt: JSONObject,
    danach: () -> Unit = {},
) {
    // A second call while a request is still running is dropped, so one tap sends at most one
    // action.
    if (sendet.value) {
        return
    }
    // Set before launching so another call in the same frame already sees the flag; old texts are
    // cleared so only this action's outcome shows.
    sendet.value = true
    meldung.value = null
    satz.value = null
    scope.launch {
        val ergebnis = sitzung.klientenFamilieTun(pfad, inhalt)
        val antwort = ergebnis.getOrNull()
        if (antwort != null) {
            val (quittung, neuerFaden) = antwort
            // The returned thread is applied even when the server reports failure.
            if (neuerFaden != null) {
                faden.value = neuerFaden
            }
            if (quittung.ok) {
                // A blank success text becomes null, so no confirmation is shown.
                satz.value = quittung.meldung.takeUnless { b -> b.isBlank() }
                // Runs only on success, never after a failed action or a call that did not go
                // through.
                danach()
            } else {
                // A blank failure text falls back to serverFehler, so a failure always shows a
                // message.
                meldung.value = quittung.meldung.takeUnless { b -> b.isBlank() } ?: serverFehler
            }
            // The client list is refreshed after any server reply, but not when the call itself
            // failed.
            sitzung.klienten()
        }
        val fehler = ergebnis.exceptionOrNull()
        if (fehler != null) {
            // Network failures and other errors get different texts.
            meldung.value = if (ohneNetz(fehler)) nichtGesendet else serverFehler
        }
        sendet.value = false
    }
}

// Loads the family thread; an error is only shown while no thread has been loaded yet.
internal suspend fun klientFamilieSeiteLaden(
    sitzung: Sitzung,
    gespraech: KlientGespraech,
    faden: MutableState<FamilienFaden?>,
    meldung: MutableState<String?>,
    schleppend: Boolean = false,
) {
    val fall = gespraech.fall
    val ergebnis = sitzung.klientenFamilie(fall, schleppend)
    val f = ergebnis.getOrNull()
    if (f != null) {
        faden.value = f
        // A successful load clears an earlier load error.
        meldung.value = null
    }
    val fehler = ergebnis.exceptionOrNull()
    // Once a thread is shown, a failed reload keeps it and stays silent.
    if (fehler != null && faden.value == null) {
        meldung.value = if (ohneNetz(fehler)) "kein_netz" else fehler.message ?: ""
    }
}

private fun readFaden3(state: MutableState<FamilienFaden?>): FamilienFaden? {
    return state.value
}

private fun newStringState13(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun newTextFieldState8(): MutableState<TextFieldValue> {
    return mutableStateOf(TextFieldValue(""))
}

private fun readString6(state: MutableState<String?>): String? {
    return state.value
}

private fun readTextField10(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun newStringState27(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun readString14(state: MutableState<String?>): String? {
    return state.value
}

private fun newStringState35(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun readString17(state: MutableState<String?>): String? {
    return state.value
}

private fun newBooleanState31(): MutableState<Boolean> {
    return mutableStateOf<Boolean>(false)
}

private fun readInt21(state: MutableIntState): Int {
    return state.intValue
}

private fun setBoolean33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean32(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readString24(state: MutableState<String?>): String? {
    return state.value
}

private fun readString36(state: MutableState<String?>): String? {
    return state.value
}

private fun setBoolean40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString28(state: MutableState<String?>): String? {
    return state.value
}

private fun setBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean39(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readBoolean42(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readString45(state: MutableState<String?>): String? {
    return state.value
}

private fun readString48(state: MutableState<String?>): String? {
    return state.value
}

private fun readBoolean51(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBoolean52(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlatt54(state: MutableState<FamBlatt>): FamBlatt {
    return state.value
}

private fun readRueckmeldung57(state: MutableState<KlientEintrag.Rueckmeldung>): KlientEintrag.Rueckmeldung {
    return state.value
}

private fun readInt60(state: MutableIntState): Int {
    return state.intValue
}
