/*
 * Renders the task page body from state holders that the caller owns: this function reads them and
 * writes to them from its button handlers. Messages come first, and nothing else appears until a
 * task is loaded into ganz. The done and feedback buttons both set laeuft to true, then launch a
 * coroutine on the given scope that receives the same holders. Both buttons are disabled while
 * laeuft is true.
 */
package de.evmenix.unterwegs.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.AufgabeGanz
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Inhalt der Aufgabenseite: Ergebnis- und Fehlermeldungen, Titel, Text, Anrufknopf,
// Erledigt-Knopf, Verlauf und das Feld fuer eine Rueckmeldung.
@Composable
internal fun AufgabeSeiteInhalt(
    kontext: Context,
    scope: CoroutineScope,
    sitzung: Sitzung,
    aufgabeId: Int,
    onFertig: () -> Unit,
    keinNetz: String,
    serverFehler: String,
    eingabe: MutableState<String>,
    ergebnis: MutableState<Pair<Boolean, String>?>,
    meldung: MutableState<String?>,
    ganz: MutableState<AufgabeGanz?>,
    laeuft: MutableState<Boolean>,
) {
    // The Pair is destructured. A true flag shows the text as a confirmation, false shows it as an
    // error, and null shows nothing.
    ergebnis.value?.let { (ok, text) ->
        if (ok) Bestaetigung(text) else Meldung(text)
    }
    // Independent of ergebnis, so a result and a message can appear together.
    meldung.value?.let { Meldung(it) }
    // While ganz is null, the function returns right after the messages, so no title, buttons,
    // history or input field are emitted.
    val aufgabe = ganz.value ?: return
    Text(
        text = aufgabe.titel,
        color = tinte,
        style = MaterialTheme.typography.titleMedium,
    )
    // A task whose text is empty or whitespace only gets the placeholder string. The same isBlank
    // check picks the muted tint, so text and colour always agree.
    Text(
        text = if (aufgabe.text.isBlank()) {
            stringResource(R.string.af_ohne_text)
        } else {
            aufgabe.text
        },
        color = if (aufgabe.text.isBlank()) tinteLeise else tinte,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (aufgabe.vonTelefon.isNotBlank()) {
        // With a blank vonName, the label falls back to the phone number itself.
        val wer = aufgabe.vonName.ifBlank { aufgabe.vonTelefon }
        Zweitknopf(
            text = stringResource(R.string.af_anrufen, wer),
            onClick = {
                try {
                    // Nur Ziffern und '+' gehen an die Waehl-App.
                    val nummer = aufgabe.vonTelefon.filter { it.isDigit() || it == '+' }
                    // For example, "+49 (171) 23-4" becomes "tel:+49171234". ACTION_DIAL only
                    // opens the dialer with the number filled in and does not place the call.
                    val wahl = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nummer"))
                    kontext.startActivity(wahl)
                } catch (e: Exception) {
                    // Ohne Waehl-App passiert nichts.
                }
            },
            zeichen = R.drawable.ic_anrufen,
        )
    }
    // This onClick does not check laeuft itself. Taps are blocked only through enabled, so laeuft is
    // set before the coroutine starts.
    Hauptknopf(
        text = stringResource(R.string.af_erledigt_knopf),
        onClick = {
            laeuft.value = true
            scope.launch {
                // Every state holder is passed through, so whatever this function writes to
                // ergebnis or laeuft recomposes the page.
                aufgabeSeiteErledigen(sitzung, aufgabeId, onFertig, ergebnis, keinNetz, serverFehler, laeuft)
            }
        },
        modifier = Modifier
            .heightIn(min = 48.dp),
        enabled = !laeuft.value,
    )
    // The heading and entries appear only when there is at least one history entry.
    if (aufgabe.verlauf.isNotEmpty()) {
        Kopf(stringResource(R.string.af_verlauf))
        aufgabe.verlauf.forEach { spur ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
            ) {
                Text(
                    text = spur.text,
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Blank parts are dropped before joining, so a missing author leaves just the time
                // and never a dangling separator.
                Text(
                    text = listOf(spur.wer, wannKurz(spur.am))
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The typed text lives in eingabe, so it survives recomposition. The field grows from two to
    // six lines.
    OutlinedTextField(
        value = eingabe.value,
        onValueChange = { eingabe.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                text = stringResource(R.string.af_rueckmeldung_spalte),
                style = MaterialTheme.typography.labelMedium,
            )
        },
        maxLines = 6,
        minLines = 2,
    )
    // The trimmed text must be non-empty, so whitespace-only input does nothing. Unlike the done
    // button, this handler also checks laeuft itself.
    Zweitknopf(
        text = stringResource(R.string.af_rueckmeldung_speichern),
        onClick = {
            val frei = eingabe.value.trim()
            if (frei.isNotEmpty() && !laeuft.value) {
                laeuft.value = true
                scope.launch {
                    // eingabe and ganz are also handed over, so the coroutine can clear the field
                    // or replace the loaded task.
                    aufgabeSeiteRueckmeldung(
                        sitzung, aufgabeId, frei, ergebnis, eingabe, ganz,
                        keinNetz, serverFehler, laeuft,
                    )
                }
            }
        },
        enabled = !laeuft.value,
    )
}
