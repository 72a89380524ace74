/*
 * Renders the moderation page for one pair: a scrollable column with a back button, then a loading
 * indicator until the pair is present, then the pair's header, its message history as bubbles,
 * feedback on the last send and, while the page is not closed, the input fields plus send and end
 * buttons. The caller owns all mutable state and passes it in. The page writes only the text
 * fields and the dialog flag itself. Sending hands the remaining states to paarSpeichern in a
 * coroutine on the given scope.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ModEintrag
import de.evmenix.unterwegs.daten.ModPaar
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Eingabe auf 500 Zeichen begrenzen.
private fun textKuerzen(state: MutableState<String>, neu: String) {
    // Cuts longer input silently instead of rejecting it, so a pasted 620-character text keeps its
    // first 500 characters and shorter input passes unchanged.
    state.value = neu.take(500)
}

// Eine Nachricht im Verlauf; zurückgehaltene erscheinen nur als Hinweiszeile.
@Composable
internal fun Blase(e: ModEintrag) {
    // The early return means a held-back entry never shows its text or file, only time, sender and
    // the warning.
    if (e.zurueckgehalten) {
        Text(
            wann(e.am) + " \u00b7 " + stringResource(R.string.mod_zurueckgehalten, e.wer),
            color = warnen,
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    // Own messages are inset 40dp at the start and others' at the end, so the two sides alternate.
    // Only others' messages get an aufleuchten key, built as "m" plus the entry id; own ones pass
    // null.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = if (e.ich) 40.dp else 0.dp, end = if (e.ich) 0.dp else 40.dp)
            .aufleuchten(if (e.ich) null else "m" + e.id, kartenForm)
            .background(if (e.ich) famBlauHell else karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(e.wer, color = tinteLeise, style = MaterialTheme.typography.labelMedium)
        // The file name is appended in parentheses only when it is not blank, so plain messages
        // show just their text.
        Text(
            e.text + if (e.datei.isNotBlank()) " (Datei: " + e.datei + ")" else "",
            color = tinte,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(wann(e.am) + " Uhr", color = tinteLeise, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Der Inhalt der Paar-Seite: zurück, Kopf und Verlauf des Paares, die Rückmeldung zum letzten
 * Schreiben und, solange die Seite offen ist, die Nachricht an beide Eltern (außerhalb der
 * Kernzeit mit Grund) und „Moderation beenden“.
 */
@Composable
internal fun paarSeiteInhalt(
    onZurueck: () -> Unit,
    ende: String,
    scope: CoroutineScope,
    sitzung: Sitzung,
    fall: Int,
    paar: ModPaar?,
    satz: MutableState<Pair<Boolean, String>?>,
    zu: MutableState<Boolean>,
    text: MutableState<String>,
    grund: MutableState<String>,
    laeuft: MutableState<Boolean>,
    neu: MutableIntState,
    dialogOffen: MutableState<Boolean>,
) {
    // Resolved here because stringResource can only be called during composition, not inside the
    // coroutine that the send button launches.
    val letzte = stringResource(R.string.mod_auslaufend_letzte)
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The back button comes before the null check, so it stays usable while the pair is still
        // loading.
        TextButton(onClick = onZurueck, modifier = Modifier.heightIn(min = 48.dp), content = ComposableSingletonsMeVerbindenKt.`lambda-3`)
        if (paar == null) {
            EvmenixSchleife()
            return@Column
        }
        Text(paar.eltern, color = tinte, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        Text(stringResource(R.string.mod_seit, wann(paar.seit, "dd.MM.yyyy")), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        if (paar.verlauf.isEmpty()) Text(stringResource(R.string.mod_leer), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        paar.verlauf.forEach { Blase(it) }
        HorizontalDivider(color = kartenlinie)
        // Null shows nothing, true shows a confirmation, and false with a blank text falls back to
        // the generic server error message.
        satz.value?.let { (ok, s) -> if (ok) Bestaetigung(s) else Meldung(s.ifBlank { stringResource(R.string.fehler_server) }) }
        // Once closed, history and the last feedback stay visible but all inputs and buttons
        // disappear.
        if (zu.value) return@Column
        // rest both selects the plural form and fills the message together with the end date. A
        // null rest hides the notice.
        paar.rest?.let { rest ->
            Text(
                pluralStringResource(R.plurals.mod_auslaufend_paar, rest, wann(ende, "dd.MM.yyyy"), rest),
                color = tinte,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().background(flaecheGefuellt, knopfForm).padding(12.dp),
            )
        }
        OutlinedTextField(
            value = text.value,
            onValueChange = { textKuerzen(text, it) },
            label = ComposableSingletonsMeVerbindenKt.`lambda-4`,
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        // The reason field appears only outside core time; grund is passed to paarSpeichern either
        // way.
        if (!paar.kernzeit) {
            OutlinedTextField(
                value = grund.value,
                onValueChange = { textKuerzen(grund, it) },
                label = ComposableSingletonsMeVerbindenKt.`lambda-5`,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Enabled only while no send is running and the text is not blank, so whitespace-only
        // input cannot be sent.
        Hauptknopf(
            stringResource(R.string.mod_senden),
            { scope.launch { paarSpeichern(sitzung, fall, laeuft, text, grund, paar.rest, letzte, satz, zu, neu) } },
            Modifier.fillMaxWidth(),
            enabled = !laeuft.value && text.value.isNotBlank(),
        )
        // Only raises the flag; showing the dialog and ending the moderation are left to the
        // caller.
        Zweitknopf(stringResource(R.string.mod_beenden), { dialogOffen.value = true }, Modifier.fillMaxWidth())
    }
}
