/*
 * Drives the two settlement dialogs: confirming a monthly settlement and releasing it with an
 * optional reason. abrechnungInhalt shows the worker name, month and gross hours, keeps the reason
 * in a caller-owned MutableState<String>, and wires the cancel and release buttons. Each of
 * bestaetigenBestaetigt and freigebenBestaetigt first closes its dialog flag. Each then builds a
 * path from the settlement id and passes a JSON body to monatsabrechnungTun, along with the shared
 * sending, result, error, selection and data states. Both bodies copy "zahlen_stand" into "stand".
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Confirm handler. An id of 17 yields "abrechnung/17/bestaetigen". If "id" is absent, optInt gives
 * 0, so the path becomes "abrechnung/0/bestaetigen". The body holds only "stand", which is an
 * empty string when "zahlen_stand" is missing.
 */
fun bestaetigenBestaetigt(
    abrechnung: JSONObject,
    bestaetigenOffen: MutableState<Boolean>,
    scope: CoroutineScope,
    sendet: MutableState<Boolean>,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    sitzung: Sitzung,
    fuer: MutableState<Fachkraft?>,
    daten: MutableState<JSONObject?>,
    netzText: String,
    serverFehler: String
) {
    // The dialog flag is cleared before the request is handed to monatsabrechnungTun, so the
    // dialog is already dismissed by the time that call starts.
    setOffen(bestaetigenOffen, false)
    val pfad = "abrechnung/" + abrechnung.optInt("id") + "/bestaetigen"
    monatsabrechnungTun(
        scope, sendet, satz, fehler,
        sitzung, fuer, daten, netzText, serverFehler,
        pfad, JSONObject().put("stand", abrechnung.optString("zahlen_stand"))
    )
}

/**
 * Dismiss-only button for the confirm dialog. It clears the flag and sends nothing.
 */
@Composable
fun bestaetigenDialogSchaltflaeche(bestaetigenOffen: MutableState<Boolean>) {
    TextButton(onClick = { setOffen(bestaetigenOffen, false) }) {
        Text(stringResource(R.string.abbrechen))
    }
}

/** Der Freigabe-Inhalt dieser Abrechnung. Grund optional; ohne vollstaendigen
 *  Satz bleibt der Knopf grau und ein Hinweis erklaert warum. Die Freigabe
 *  selbst bindet an 'stand'. */
@Composable
fun abrechnungInhalt(
    name: String,
    satzVollstaendig: Boolean,
    abrechnung: JSONObject,
    grundZustand: MutableState<String>,
    scope: CoroutineScope,
    sitzung: Sitzung,
    netzText: String,
    serverFehler: String,
    freigebenOffen: MutableState<Boolean>,
    sendet: MutableState<Boolean>,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    fuer: MutableState<Fachkraft?>,
    daten: MutableState<JSONObject?>
) {
    Text(
        text = stringResource(R.string.ma_freigeben_text, name),
        style = MaterialTheme.typography.bodyMedium,
        color = tinteLeise
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(flaecheGefuellt, knopfForm)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        ZahlZeile(stringResource(R.string.ma_fachkraft), name)
        ZahlZeile(stringResource(R.string.ma_monat_wort), abrechnung.optString("name"))
        // The gross hours come from the nested "gross" object's "wert". {"wert":"12,5"} shows
        // "12,5 Std.". A missing object shows " Std." with no number.
        ZahlZeile(
            stringResource(R.string.ma_gross),
            (abrechnung.optJSONObject("gross")?.optString("wert") ?: "") + " Std."
        )
    }
    // Input is cut to 500 characters on every change. Pasting 600 characters keeps only the first
    // 500 in grundZustand.
    OutlinedTextField(
        value = grundWertAbrechnung(grundZustand),
        onValueChange = { neu: String -> setGrund(grundZustand, neu.take(500)) },
        label = { abrechnungLabelGrund() },
        placeholder = { abrechnungPlaceholderGrund() },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 6,
        minLines = 3
    )
    Text(
        text = stringResource(R.string.ma_freigeben_folge, name),
        style = MaterialTheme.typography.bodySmall,
        color = tinteLeise
    )
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Cancel only clears freigebenOffen. The typed reason stays in grundZustand.
        Zweitknopf(
            stringResource(R.string.abbrechen),
            { setOffen(freigebenOffen, false) },
            Modifier.weight(1f)
        )
        // satzVollstaendig is passed straight through as Hauptknopf's fourth argument. The click
        // path always calls freigebenBestaetigt with the caller's shared states.
        Hauptknopf(
            stringResource(R.string.ma_freigeben_knopf),
            { freigebenBestaetigt(abrechnung, freigebenOffen, grundZustand, scope, sendet, satz, fehler, sitzung, fuer, daten, netzText, serverFehler) },
            Modifier.weight(1f).heightIn(min = 48.dp),
            satzVollstaendig
        )
    }
    // The explanatory hint appears only while the set is incomplete, matching the flag given to
    // the release button.
    if (!satzVollstaendig) {
        Text(
            text = stringResource(R.string.ma_freigeben_satz_fehlt),
            style = MaterialTheme.typography.bodySmall,
            color = tinteLeise
        )
    }
}

/**
 * Release handler. The path ends in "/freigeben". The reason is trimmed before sending, so input
 * of only spaces is sent as an empty "grund". "stand" is copied from "zahlen_stand" just as in the
 * confirm handler.
 */
private fun freigebenBestaetigt(
    abrechnung: JSONObject,
    freigebenOffen: MutableState<Boolean>,
    grundZustand: MutableState<String>,
    scope: CoroutineScope,
    sendet: MutableState<Boolean>,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    sitzung: Sitzung,
    fuer: MutableState<Fachkraft?>,
    daten: MutableState<JSONObject?>,
    netzText: String,
    serverFehler: String
) {
    // The dialog is closed first, as in bestaetigenBestaetigt, before the request is handed to
    // monatsabrechnungTun.
    setOffen(freigebenOffen, false)
    val pfad = "abrechnung/" + abrechnung.optInt("id") + "/freigeben"
    monatsabrechnungTun(
        scope, sendet, satz, fehler,
        sitzung, fuer, daten, netzText, serverFehler,
        pfad, JSONObject()
            .put("grund", grundWertAbrechnung(grundZustand).trim())
            .put("stand", abrechnung.optString("zahlen_stand"))
    )
}

@Composable
private fun abrechnungLabelGrund() {
    Text("Grund (optional)")
}

@Composable
private fun abrechnungPlaceholderGrund() {
    Text("Kurze Begründung")
}

private fun freigebenSchliessen(state: MutableState<Boolean>) {
    setOffen(state, false)
}

private fun bezugZuruecksetzen(state: MutableState<Bezug?>) {
    setBezug(state, null)
}

/**
 * The value stored here has already been capped by the field's onValueChange. This setter itself
 * does no capping.
 */
private fun setGrund(state: MutableState<String>, wert: String) {
    state.value = wert
}

private fun setBezug(state: MutableState<Bezug?>, wert: Bezug?) {
    state.value = wert
}

/**
 * Reads the current reason. It is used both as the field's displayed value and for the body sent
 * on release.
 */
private fun grundWertAbrechnung(state: MutableState<String>): String {
    return state.value
}

private fun textWertAbrechnung(state: MutableState<String>): String {
    return state.value
}
