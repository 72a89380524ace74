/*
 * Builds the screen for editing an existing appointment and the dialog that asks whether to save
 * despite an overlap. Each form field keeps its own saveable state, seeded from the termin.
 * Speichern gathers the current values into a JSONObject and passes it to an Absender whose path
 * is fixed at first composition. The Absender's sendet, nachricht and frage then drive the button
 * spinner, the error line and whether UeberschneidungFrage shows. The Was value decides whether
 * the day field is editable, whether the reminder checkbox is shown and whether the selection is
 * loaded.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Fragt nach, ob trotz Überschneidung eingetragen werden soll. */
@Composable
internal fun UeberschneidungFrage(absender: Absender) {
    // Remembered before the early return, so the send that the confirmation starts is not cancelled
    // when the question is cleared and the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // With no pending question nothing is drawn, so the dialog appears only while absender.frage
    // is non-null and closes once it is cleared.
    val frage = absender.frage ?: return
    AlertDialog(
        onDismissRequest = { absender.abbrechen() },
        title = null,
        text = { Text(frage) },
        confirmButton = {
            val onClick =
                remember(scope, absender) {
                    {
                        // Launches on the scope remembered above the early return, so the
                        // confirmation keeps running after the dialog leaves the composition.
                        scope.launch {
                            ueberschneidungFrageBestaetigen(absender)
                        }
                        // scope.launch returns a Job, and this explicit Unit gives the lambda the
                        // () -> Unit type that onClick expects.
                        Unit
                    }
                }
            TextButton(onClick = onClick) {
                Text("Ja, eintragen")
            }
        },
        dismissButton = {
            val onClick =
                remember(absender) {
                    { absender.abbrechen() }
                }
            TextButton(onClick = onClick) {
                Text("Abbrechen")
            }
        },
    )
}

/**
 * Bearbeitet einen vorhandenen Termin. Spf und Dienst teilen die Oberfläche
 * (`termin.istDienst`), sie unterscheiden sich nur im Pfad, an den gesendet wird.
 */
@Composable
fun TerminAendernSeite(
    sitzung: Sitzung,
    s: TerminAendern,
    innen: PaddingValues,
    onFertig: () -> Unit,
) {
    val termin = s.termin
    val scope = rememberCoroutineScope()
    // The remember has no keys, so the path is computed only once, from the first termin. For
    // example, istDienst true with nr 17 gives "termine/dienst/17".
    val absender =
        remember {
            val pfad = (if (termin.istDienst) "termine/dienst/" else "termine/spf/") + termin.nr
            Absender(sitzung, pfad, "", onFertig)
        }
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the coroutine that sends.
    val abNichtAngekommen = stringResource(R.string.ab_nicht_angekommen)
    val fehlerText = stringResource(R.string.fehler_server)
    // The day starts from the session's kalenderTag, not from the termin. Like the fields below,
    // it survives configuration changes through rememberSaveable.
    var kalenderTag by rememberSaveable { mutableStateOf(sitzung.kalenderTag) }
    var von by rememberSaveable { mutableStateOf(termin.von) }
    var bis by rememberSaveable { mutableStateOf(termin.bis) }
    var typ by rememberSaveable { mutableStateOf(termin.typ) }
    var ort by rememberSaveable { mutableStateOf(termin.ort) }
    // A missing hinweis becomes an empty string, so an empty string rather than null is sent for
    // it.
    var hinweis by rememberSaveable { mutableStateOf(termin.hinweis ?: "") }
    // The reminder always starts unchecked. Outside Berichtigen the checkbox is hidden, so false
    // is sent.
    var erinnerung by rememberSaveable { mutableStateOf(false) }
    var auswahl by remember { mutableStateOf<JSONObject?>(null) }

    // Beim Berichtigen die Auswahl zur Familie des Termins nachladen.
    if (s.was == TerminAendern.Was.Berichtigen) {
        // Keyed on the family, the load restarts when termin.familie changes and is cancelled if
        // the mode leaves Berichtigen.
        LaunchedEffect(termin.familie) {
            val familie = termin.familie ?: return@LaunchedEffect
            // On failure auswahl keeps its previous value, which is null unless an earlier load
            // succeeded.
            sitzung.lesen("termine/auswahl/$familie").onSuccess { auswahl = it }
        }
    }

    Formularseite(innen, {
        Button(
            onClick = {
                scope.launch {
                    // The values are read at click time, so the payload reflects the latest edits,
                    // including fields the user left untouched.
                    val daten =
                        JSONObject()
                            .put("nr", termin.nr)
                            .put("tag", kalenderTag)
                            .put("von", von)
                            .put("bis", bis)
                            .put("typ", typ)
                            .put("ort", ort)
                            .put("hinweis", hinweis)
                            .put("erinnerung", erinnerung)
                    // The two messages were resolved during composition and are handed over for
                    // the Absender to use.
                    absender.senden(daten, abNichtAngekommen, fehlerText)
                }
            },
            enabled = !absender.sendet,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While a send is running, the button is disabled and shows a spinner, which prevents
            // a second parallel submission.
            if (absender.sendet) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(end = 8.dp))
            }
            Text(
                "Speichern",
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
        // A message from the Absender is shown in the error colour below the button.
        absender.nachricht?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }, {
        OutlinedTextField(
            value = kalenderTag,
            onValueChange = { kalenderTag = it },
            label = { Text("Tag (TT.MM. oder TT.MM.JJJJ)") },
            singleLine = true,
            enabled = s.was == TerminAendern.Was.Berichtigen,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        Row {
            OutlinedTextField(
                value = von.take(5),
                onValueChange = { von = it },
                label = { Text("Von") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = bis.take(5),
                onValueChange = { bis = it },
                label = { Text("Bis") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = typ,
            onValueChange = { typ = it },
            label = { Text("Termin-Art") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The reminder option is offered only when correcting an appointment.
        if (s.was == TerminAendern.Was.Berichtigen) {
            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.Top,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(0.dp),
            ) {
                Checkbox(
                    checked = erinnerung,
                    onCheckedChange = { erinnerung = it },
                )
                // The top padding lines the label up with the checkbox, since the row aligns its
                // children to the top.
                Text("Erinnerung per Mail", modifier = Modifier.padding(top = 12.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = ort,
            onValueChange = { ort = it },
            label = { Text("Ort") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = hinweis,
            onValueChange = { hinweis = it },
            label = { Text("Hinweis") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    })
    // Placed after the form so the dialog can appear over it. It draws nothing while no overlap
    // question is pending.
    UeberschneidungFrage(absender)
}
