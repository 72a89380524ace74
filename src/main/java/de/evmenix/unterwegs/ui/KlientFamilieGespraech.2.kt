package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ChatTermin
import de.evmenix.unterwegs.daten.ChatTermine
import de.evmenix.unterwegs.daten.FamBlatt
import de.evmenix.unterwegs.daten.FamilienFaden
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Schickt eine einzelne Aktion an [pfad] und lädt danach den Faden neu. */
private fun klientFamilieSeiteEinzelTun(
    scope: CoroutineScope, sendet: MutableState<Boolean>, meldung: MutableState<String?>,
    satz: MutableState<String?>, sitzung: Sitzung, serverFehler: String,
    gespraech: KlientGespraech, faden: MutableState<FamilienFaden?>,
    ladeFehler: MutableState<String?>, nichtGesendet: String,
    pfad: String, inhalt: JSONObject, danach: () -> Unit,
) {
    // Returns early while a send is running, so a second tap cannot start a parallel request. The
    // flag is set before launching and cleared only after the request has finished.
    if (klientFamilieSeiteLambda51(sendet)) return
    klientFamilieSeiteLambda52(sendet, true)
    klientFamilieSeiteLambda46(meldung, null)
    klientFamilieSeiteLambda49(satz, null)
    scope.launch {
        sitzung.klientenTun(pfad, inhalt)
            .onSuccess { (ergebnis, _) ->
                if (ergebnis.ok) {
                    // A blank server message becomes null, so no empty confirmation line is shown.
                    klientFamilieSeiteLambda49(satz, ergebnis.meldung.takeUnless { m -> m.isBlank() })
                    danach()
                } else {
                    // Falls back to the generic server error when the server gives no text.
                    klientFamilieSeiteLambda46(meldung, ergebnis.meldung.takeIf { m -> m.isNotBlank() } ?: serverFehler)
                }
                // The thread is reloaded even when the server answered not-ok, so the view matches
                // the server state.
                klientFamilieSeiteLaden(sitzung, gespraech, faden, ladeFehler)
                sitzung.klienten()
            }
            .onFailure { klientFamilieSeiteLambda46(meldung, if (it.ohneNetz()) nichtGesendet else serverFehler) }
        // The flag is cleared after both success and failure. On success this happens only after
        // the reload and klienten() have run.
        klientFamilieSeiteLambda52(sendet, false)
    }
}

private fun klientFamilieSeiteLambda76Lambda75(it: FamilienPerson): CharSequence = it.vorname

private fun klientFamilieSeiteLambda80(state: MutableState<String>): String = state.value

/** Prüft die Eingaben und schickt die Nachricht an die Familie ab. */
internal fun klientFamilieSeiteLambda84Lambda83(
    text: String, textLeer: String, anFehlt: String, grundPflicht: Boolean, grundFehler: String,
    bestaetigen: Boolean, gespraech: KlientGespraech, familie: List<FamilienPerson>,
    termine: List<ChatTermin>, terminIds: List<Int>, meldung: MutableState<String?>,
    an: MutableState<String>, grund: MutableState<String>, bestaetigt: MutableState<Boolean>,
    satz: MutableState<String?>, mailAn: MutableState<Boolean>, eingabe: MutableState<TextFieldValue>,
    termineText: MutableState<String>, terminHinweis: MutableState<String?>, zaehler: MutableIntState,
    scope: CoroutineScope, sendet: MutableState<Boolean>, sitzung: Sitzung,
    faden: MutableState<FamilienFaden?>, sendFehler: String, nichtGesendet: String,
) {
    // An input of only whitespace counts as empty. The trimmed text is also what gets sent.
    val trimmed = text.trim()
    // The checks run in order, and only the first failing one sets its message.
    when {
        trimmed.isEmpty() -> klientFamilieSeiteLambda46(meldung, textLeer)
        klientFamilieSeiteLambda28(an).isEmpty() ->
            klientFamilieSeiteLambda46(meldung, anFehlt)
        grundPflicht && klientFamilieSeiteLambda36(grund).isBlank() ->
            klientFamilieSeiteLambda46(meldung, grundFehler)
        else -> {
            // This is a two-step send when confirmation is required. The first valid press only
            // arms the confirmation, and the next press sends. Inserting a termin or a successful
            // send disarms it again.
            if (bestaetigen && !klientFamilieSeiteLambda39(bestaetigt)) {
                // Erst bestätigen lassen, noch nichts abschicken.
                klientFamilieSeiteLambda40(bestaetigt, true)
                klientFamilieSeiteLambda46(meldung, null)
                klientFamilieSeiteLambda49(satz, null)
            } else {
                val fall = gespraech.fall.toString()
                val inhalt = JSONObject()
                    .put("an", klientFamilieSeiteLambda28(an))
                    .put("text", trimmed)
                    // Die Mail geht nur mit, wenn gewählt und Empfänger vorhanden.
                    .put("mail", klientFamilieSeiteLambda32(mailAn) && familie.isNotEmpty())
                    .put("grund", klientFamilieSeiteLambda36(grund).trim())
                    .put("termine", ChatTermine.idListe(trimmed, termine, terminIds))
                klientFamilieSeiteFamilieTun(
                    scope, sendet, meldung, satz, sitzung, faden, sendFehler, nichtGesendet,
                    fall, inhalt,
                ) {
                    klientFamilieSeiteLambda11(eingabe, TextFieldValue(""))
                    klientFamilieSeiteLambda15(termineText, "")
                    klientFamilieSeiteLambda18(terminHinweis, null)
                    klientFamilieSeiteLambda33(mailAn, false)
                    klientFamilieSeiteLambda37(grund, "")
                    klientFamilieSeiteLambda40(bestaetigt, false)
                    // Raises the counter once per successful send.
                    klientFamilieSeiteLambda61(zaehler, klientFamilieSeiteLambda60(zaehler) + 1)
                }
            }
        }
    }
}

/** Fügt einen gewählten Termin in den Text ein und merkt sich seine Id. */
internal fun klientFamilieSeiteLambda86Lambda85(
    text: String, terminIds: List<Int>, terminFehlt: String, context: Context,
    eingabe: MutableState<TextFieldValue>, termineText: MutableState<String>,
    bestaetigt: MutableState<Boolean>, terminHinweis: MutableState<String?>,
    meldung: MutableState<String?>, kurzHinweis: MutableState<String>,
    blatt: MutableState<FamBlatt?>, terminZaehler: MutableIntState, t: ChatTermin,
) {
    // This is checked before inserting, so the hint can tell "already there" apart from
    // "inserted".
    val schonDa = text.contains(t.zeile)
    // The text is capped at 4000 characters. The cursor is placed at the end of the new text.
    val neu = ChatTermine.einfuegen(text, t).take(4000)
    klientFamilieSeiteLambda11(eingabe, TextFieldValue(neu, TextRange(neu.length)))
    // Ids are kept unique, so choosing the same termin twice adds it once.
    if (!terminIds.contains(t.id)) {
        klientFamilieSeiteLambda15(termineText, (terminIds + t.id).joinToString(","))
    }
    klientFamilieSeiteLambda40(bestaetigt, false)
    klientFamilieSeiteLambda18(terminHinweis, null)
    // Only the missing-termin error is cleared here. Other errors stay visible.
    if (klientFamilieSeiteLambda45(meldung) == terminFehlt) {
        klientFamilieSeiteLambda46(meldung, null)
    }
    klientFamilieSeiteLambda25(
        kurzHinweis,
        context.getString(if (schonDa) R.string.kf_termin_schon else R.string.kf_termin_eingefuegt),
    )
    klientFamilieSeiteLambda55(blatt, null)
    klientFamilieSeiteLambda22(terminZaehler, klientFamilieSeiteLambda21(terminZaehler) + 1)
}

/** Nimmt beim Wechsel des Empfängers Termine heraus, die nicht mehr passen, und erklärt das. */
private fun klientFamilieSeiteTerminWechsel(
    text: String, termine: List<ChatTermin>, terminIds: List<Int>, context: Context,
    familie: List<FamilienPerson>, termineText: MutableState<String>,
    terminHinweis: MutableState<String?>, eingabe: MutableState<TextFieldValue>, wem: String,
) {
    val wechsel = ChatTermine.wechsel(text, termine, terminIds, wem)
    // The id list is rewritten even when nothing was removed.
    klientFamilieSeiteLambda15(termineText, wechsel.bleiben.joinToString(",") { it.id.toString() })
    // When nothing was removed, the input text is left as it is and any old hint is cleared.
    if (wechsel.raus.isEmpty()) {
        klientFamilieSeiteLambda18(terminHinweis, null)
        return
    }
    klientFamilieSeiteLambda11(eingabe, TextFieldValue(wechsel.text, TextRange(wechsel.text.length)))
    // The value of wem is "einzeln", "zusammen" or "p" followed by the person id. An unknown
    // person gives an empty name.
    val wemName = when (wem) {
        "einzeln" -> context.getString(R.string.kf_wem_einzeln)
        "zusammen" -> context.getString(R.string.kf_wem_zusammen)
        else -> familie.firstOrNull { "p" + it.person == wem }?.vorname ?: ""
    }
    // Exactly one removed termin gets a message naming it, or a generic one if its text is blank.
    // With two or more removed, only the count is shown, e.g. 2.
    val termin = wechsel.raus.singleOrNull()
    klientFamilieSeiteLambda18(
        terminHinweis,
        when {
            termin != null && termin.raus.isNotBlank() ->
                context.getString(R.string.kf_termin_raus_eins, termin.raus, wemName)
            termin != null -> context.getString(R.string.kf_termin_raus_ohne, wemName)
            else -> context.getString(R.string.kf_termin_raus_mehr, wechsel.raus.size, wemName)
        },
    )
}

private fun klientFamilieSeiteLambda96(state: MutableState<Boolean>): Boolean = state.value

private fun klientFamilieSeiteLambda97(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
internal fun klientFamilieSeiteLambda166Lambda113Lambda112(state: LazyListState, familie: List<FamilienPerson>, termine: List<ChatTermin>, text: String, anLeer: String, anFehler: String, scope: CoroutineScope, sitzung: Sitzung, grundFehler: String, gespraech: KlientGespraech, sendFehler: String, meldung: MutableState<String?>, an: MutableState<String>, grund: MutableState<String>, bestaetigt: MutableState<Boolean>, satz: MutableState<String?>, mailAn: MutableState<Boolean>, termineText: MutableState<String>) {
    LazyColumn(
                Modifier.fillMaxSize(),
                state,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                klientFamilieSeiteLambda166Lambda113Lambda112Lambda111Lambda110(familie, termine, text, anLeer, anFehler, scope, sitzung, grundFehler, gespraech, sendFehler, meldung, an, grund, bestaetigt, satz, mailAn, termineText, this)
            }
}
