package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun BoxScope.AbrechnungInhalt(
    d: JSONObject?,
    monat: JSONObject?,
    fachkraftGewaehlt: Boolean,
    name: String,
    fuer: MutableState<Fachkraft?>,
    id: MutableState<Int>,
    kalenderOffen: MutableState<Boolean>,
    daten: MutableState<JSONObject?>,
    bestaetigung: MutableState<String?>,
    meldung: MutableState<String?>,
    ladeFehler: MutableState<String?>,
    ausgewaehlt: MutableState<Bezug?>,
) {
    // Oben der Kopf, darunter Meldungen und das Blatt.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Resetting clears the Fachkraft, sets the month id to 0, and drops the sheet, the
        // confirmation and meldung. ladeFehler and the selected Bezug keep their values.
        AbrechnungKopf(
            d = d,
            fuer = fuer.value,
            titel = stringResource(R.string.ma_monat),
            titelVon = { stringResource(R.string.ma_kopf_von, it) },
            band = { stringResource(R.string.ma_band, it) },
            onWaehlen = { kalenderOffen.value = true },
            onZurueck = {
                fuer.value = null
                id.value = 0
                daten.value = null
                bestaetigung.value = null
                meldung.value = null
            },
        )

        // The confirmation sits above the messages, and each appears only while its state is
        // non-null.
        bestaetigung.value?.let { Bestaetigung(it) }

        meldung.value?.let { Meldung(it) }
        // ladeFehler replaces the loading placeholder only while d is still null. Once d is
        // present it is no longer shown, even if set.
        if (d == null && ladeFehler.value != null) {
            Meldung(ladeFehler.value!!)
        } else when {
            // Bis die Daten da sind, steht ein Platzhalter da.
            d == null -> Text(
                stringResource(R.string.ma_laedt),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Ohne Fachkraft gibt es kein Blatt.
            d.optBoolean("ohne_fachkraft") ->
                Leerzustand(stringResource(R.string.ma_ohne_fachkraft))

            // Ohne Blatt für den Monat ein Leerzustand.
            monat == null -> Leerzustand(
                titel = if (fachkraftGewaehlt)
                    stringResource(R.string.ma_leer_von, name)
                else stringResource(R.string.ma_leer),
                text = stringResource(R.string.ma_leer_text),
            )

            // Eine Zeile lässt sich nur antippen, wenn der Server
            // Rückfragen erlaubt.
            else -> MonatBlatt(
                m = monat,
                onRueckfrage = { zeile ->
                    if (monat.optBoolean("darf_rueckfrage")) {
                        // optBoolean yields false when "darf_rueckfrage" is missing, so a tap is
                        // then ignored and nothing gets selected.
                        ausgewaehlt.value = zeile
                    }
                },
            )
        }
    }

}

@Composable
internal fun bestaetigungFrage(monat: JSONObject) {
    // A missing "name" key becomes an empty string through optString.
    Text(stringResource(R.string.ma_bestaetigen_frage, monat.optString("name")))
}

@Composable
internal fun bestaetigungText(monat: JSONObject) {
    // Without a "gross" object the value is null, and the text receives an empty string in its
    // place.
    val wert = monat.optJSONObject("gross")?.optString("wert")
    Text(stringResource(R.string.ma_bestaetigen_text, wert ?: ""))
}

@Composable
internal fun bestaetigenButton(
    scope: CoroutineScope,
    sitzung: Sitzung,
    netzText: String,
    serverFehler: String,
    monat: JSONObject,
    bestaetigenOffen: MutableState<Boolean>,
    sendet: MutableState<Boolean>,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    fuer: MutableState<Fachkraft?>,
    daten: MutableState<JSONObject?>,
) {
    // The button only forwards its arguments, and every state change happens in bestaetigenBestaetigt.
    TextButton(
        onClick = {
            bestaetigenBestaetigt(
                monat,
                bestaetigenOffen,
                scope,
                sendet,
                satz,
                fehler,
                sitzung,
                fuer,
                daten,
                netzText,
                serverFehler,
            )
        },
        enabled = !sendet.value,
    ) { Text(stringResource(R.string.ma_bestaetigen)) }
}

private fun openRueckfrage(rueckfrageOffen: MutableState<Boolean>) {
    rueckfrageOffen.value = true
}

private fun openDialog(dialogOffen: MutableState<Boolean>) {
    dialogOffen.value = true
}

private fun closeDialog(dialogOffen: MutableState<Boolean>) {
    dialogOffen.value = false
}
