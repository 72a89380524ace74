/*
 * Shows a form for writing a note with a subject and a message, and sends it in a coroutine when
 * the button is tapped. The two text fields keep their values through configuration changes, while
 * the result and the sending flag live only as long as the composition. The button sets the
 * sending flag, then launches notizAnlegen with the state holders themselves, so that call can
 * update the fields, the message and the flag.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.launch

@Composable
fun NotizSeite(sitzung: Sitzung, innen: PaddingValues, onFertig: () -> Unit) {
    // The state holder is kept beside its delegate so that the holder itself, not a snapshot of
    // its text, can be passed to notizAnlegen.
    val betreffStand = rememberSaveable { mutableStateOf("") }
    var betreff by betreffStand
    val nachrichtStand = rememberSaveable { mutableStateOf("") }
    var nachricht by nachrichtStand
    // This uses remember rather than rememberSaveable, so a shown result is lost when the activity
    // is recreated.
    val ergebnisStand = remember { mutableStateOf<String?>(null) }
    val ergebnis by ergebnisStand
    val sendetStand = remember { mutableStateOf(false) }
    var sendet by sendetStand
    val scope = rememberCoroutineScope()
    // stringResource can only be called during composition, so both error texts are resolved here
    // and handed to the coroutine as plain strings.
    val txtNichtKlappte = stringResource(R.string.nicht_geklappt_netz)
    val txtFehlerServer = stringResource(R.string.fehler_server)

    Seite(innen, false, {}) {
        OutlinedTextField(
            value = betreff,
            onValueChange = { betreff = it },
            label = { Text(stringResource(R.string.nz_betreff)) },
            supportingText = { Text(stringResource(R.string.nz_betreff_hinweis)) },
            maxLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = nachricht,
            onValueChange = { nachricht = it },
            label = { Text(stringResource(R.string.nz_nachricht)) },
            singleLine = false,
            minLines = 3,
            maxLines = 8,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = stringResource(R.string.nz_hinweis),
            style = MaterialTheme.typography.bodySmall,
            color = tinteLeise,
        )

        // Meldung appears only while a result is set.
        ergebnis?.let { Meldung(it) }

        // Ein zweiter Tipp waehrend des Sendens startet keinen weiteren Auftrag.
        val senden: () -> Unit = {
            if (!sendet) {
                // The flag is set before the coroutine starts, so a second tap already finds it
                // true.
                sendet = true
                scope.launch {
                    notizAnlegen(
                        sitzung, betreffStand, nachrichtStand, onFertig, ergebnisStand,
                        txtNichtKlappte, txtFehlerServer, sendetStand,
                    )
                }
            }
        }

        Hauptknopf(
            text = stringResource(if (sendet) R.string.ab_sendet else R.string.nz_speichern),
            onClick = senden,
            enabled = !sendet && betreff.isNotBlank(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        )
    }
}
