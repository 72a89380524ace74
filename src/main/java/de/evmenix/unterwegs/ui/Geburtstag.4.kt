/*
 * Shows a modal bottom sheet for sending a birthday greeting for one GeburtstagZeile: the user
 * picks one of three motifs, writes a message and sends both through Sitzung.gratulieren.
 * GratulierenBlatt holds the four pieces of state and a coroutine scope and hands them to
 * gratulierenBlattInhalt, which draws the sheet and reads and writes that state. Sending runs in
 * the scope. A result with ok set closes the sheet with the server's message, while dismissing,
 * Escape and the cancel button close it with null. Any failure keeps the sheet open and shows one
 * fixed error text.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Das Gratulations-Blatt für [zeile]: Motiv und ein paar Worte. [onFertig] bekommt nach dem Senden
 * die Meldung des Servers, beim Abbrechen null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GratulierenBlatt(sitzung: Sitzung, zeile: GeburtstagZeile, onFertig: (String?) -> Unit) {
    // Each state is keyed on zeile. Opening the sheet for another row resets the motif to
    // "konfetti", clears the message and error and re-enables sending. Recomposing for the same
    // row keeps what the user entered.
    val motiv = remember(zeile) { mutableStateOf("konfetti") }
    val nachricht = remember(zeile) { mutableStateOf("") }
    val fehlermeldung = remember(zeile) { mutableStateOf<String?>(null) }
    val sendet = remember(zeile) { mutableStateOf(false) }
    // The scope belongs to this composable, so a send still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Swiping the sheet away or tapping outside it reports null, the same as cancelling.
    // skipPartiallyExpanded makes the sheet open fully instead of stopping half way.
    ModalBottomSheet(
        onDismissRequest = { onFertig(null) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = grund,
    ) {
        // The error text is resolved here, in composable context, because the send coroutine's
        // catch block cannot call stringResource. The row's name serves as the title.
        gratulierenBlattInhalt(onFertig, scope, sitzung, zeile, stringResource(R.string.gb_fehler), zeile.name, motiv, nachricht, fehlermeldung, sendet)
    }
}

// Inhalt des Gratulations-Blatts: Kopfzeile, Motivwahl, Nachricht, Fehlerzeile und Senden.
@Composable
fun ColumnScope.gratulierenBlattInhalt(
    schliessen: (String?) -> Unit,
    scope: CoroutineScope,
    sitzung: Sitzung,
    zeile: GeburtstagZeile,
    sendenFehler: String,
    titel: String,
    motiv: MutableState<String>,
    nachricht: MutableState<String>,
    fehlermeldung: MutableState<String?>,
    sendet: MutableState<Boolean>,
) {
    // imePadding lifts the content by the keyboard's height, so the text field and the send button
    // stay visible while typing.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 16.dp)
            .imePadding()
            .onPreviewKeyEvent { taste ->
                // Escape schliesst das Blatt
                if (taste.key == Key.Escape && taste.type == KeyEventType.KeyUp) {
                    schliessen(null)
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Kreis(zeile.kuerzel)
            Text(
                text = titel,
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
                    .semantics { heading() },
            )
            // The minimum height of 48 dp sets the button's touch target no matter how short its
            // label is.
            TextButton(
                modifier = Modifier.heightIn(min = 48.dp),
                onClick = { schliessen(null) },
                content = cancelButtonLambda,
            )
        }

        Text(
            text = stringResource(R.string.gb_motiv),
            color = tinteLeise,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair links the key that is stored in motiv and passed to gratulieren with the
            // string resource shown as its label. Only the key, never the label, leaves this
            // screen.
            for ((eintrag, textId) in listOf(
                "konfetti" to R.string.gb_konfetti,
                "ballons" to R.string.gb_ballons,
                "blumen" to R.string.gb_blumen,
            )) {
                // Because motiv holds a single key, at most one tile is marked at a time, and a
                // click replaces the key. With the default "konfetti" the first tile starts out
                // selected.
                val gewaehlt = motiv.value == eintrag
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp)
                        .background(
                            color = if (gewaehlt) famBlauHell else karte,
                            shape = kartenForm,
                        )
                        .border(
                            width = 1.dp,
                            color = if (gewaehlt) famBlau else kartenlinie,
                            shape = kartenForm,
                        )
                        .clickable(role = Role.RadioButton, onClick = { motiv.value = eintrag })
                        .semantics { selected = gewaehlt }
                        .padding(8.dp),
                ) {
                    // The symbol and its label use the same colour, so the pressed blue or the
                    // quiet ink switches for both at once.
                    MotivZeichen(eintrag, if (gewaehlt) famBlauGedrueckt else tinteLeise)
                    Text(
                        text = stringResource(textId),
                        color = if (gewaehlt) famBlauGedrueckt else tinteLeise,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        OutlinedTextField(
            value = nachricht.value,
            onValueChange = { nachricht.value = it },
            minLines = 3,
            label = gbTextLambda,
            placeholder = gbTextPlatzLambda,
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = tinte,
                focusedBorderColor = tinteLeise,
                focusedLabelColor = tinteLeise,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            Text(
                text = stringResource(R.string.gb_hinweis),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The counter shows nachricht.value.length, which counts UTF-16 code units, so an
            // emoji can count as two. No limit is enforced here.
            Text(
                text = stringResource(R.string.gb_zaehler, nachricht.value.length),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The error line appears only while fehlermeldung is non-null. Each new send clears it
        // before the request goes out.
        fehlermeldung.value?.let {
            Text(it, color = fehler, style = MaterialTheme.typography.bodyMedium)
        }

        // While sendet is true the button is disabled, so repeated taps during a request cannot
        // launch a second one.
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !sendet.value,
            shape = knopfForm,
            colors = ButtonDefaults.buttonColors(containerColor = famBlau),
            onClick = {
                scope.launch {
                    // Both flags are set before the suspending call, so the disabled button and
                    // the cleared error show while the request is pending.
                    sendet.value = true
                    fehlermeldung.value = null
                    try {
                        // getOrThrow turns a failed Result into an exception, and a response with
                        // ok false is thrown as well. Both cases land in the same catch, so the
                        // user sees sendenFehler and never the server's own text.
                        val ergebnis = sitzung.gratulieren(zeile.staff, motiv.value, nachricht.value).getOrThrow()
                        if (!ergebnis.ok) throw Exception(ergebnis.meldung)
                        // The sheet closes with the server's message only after the send
                        // succeeds. Escape and the close button pass null.
                        schliessen(ergebnis.meldung)
                    } catch (e: Exception) {
                        // The caught exception and its message are dropped. Only the fixed text
                        // from the parent composable is shown.
                        fehlermeldung.value = sendenFehler
                    } finally {
                        // Running in finally re-enables the button after success, failure or
                        // cancellation alike. After a successful close the sheet is normally gone,
                        // and the flag is reset anyway.
                        sendet.value = false
                    }
                }
            },
            content = sendButtonLambda,
        )
    }
}
