/*
 * Shows the stored contact and its list of changes for the active run, loaded through Sitzung, and
 * lets the user revert a change or edit the contact in dialogs. All screen state is keyed on
 * aktiverLauf, so switching runs resets it, and the LaunchedEffect then starts a fresh load. Every
 * successful save, and every revert, ends in neuLaden, which refetches both the contact and the
 * changes.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun JugendamtKontaktSeite(
    sitzung: Sitzung,
    aktiverLauf: Int,
) {
    val scope = rememberCoroutineScope()
    // Keyed on aktiverLauf, so switching runs discards a pending revert dialog and the data loaded
    // for the previous run.
    var aenderungOffen by remember(aktiverLauf) { mutableStateOf<JaAenderung?>(null) }
    // rememberSaveable also keeps this flag across configuration changes, but it still resets when
    // the run changes.
    var bearbeitenOffen by rememberSaveable(aktiverLauf) { mutableStateOf(false) }
    var kontakt by remember(aktiverLauf) { mutableStateOf<JaKontakt?>(null) }
    var aenderungen by remember(aktiverLauf) { mutableStateOf<List<JaAenderung>>(emptyList()) }
    var laedt by remember(aktiverLauf) { mutableStateOf(false) }
    var fehler by remember(aktiverLauf) { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource cannot be called inside the coroutine.
    val ladeFehler = stringResource(R.string.ja_laden_fehler)

    // Holt Kontakt und Änderungen neu, nachdem etwas gespeichert oder zurückgenommen wurde.
    fun neuLaden() {
        scope.launch {
            laedt = true
            val antwort = sitzung.jaKontaktLaden(aktiverLauf)
            // A null answer counts as a failed load: only the error is set, and the previously
            // loaded contact and changes stay on screen.
            if (antwort == null) {
                fehler = ladeFehler
            } else {
                kontakt = antwort.kontakt
                aenderungen = antwort.aenderungen
                fehler = null
            }
            laedt = false
        }
    }

    // Runs on first composition and again whenever aktiverLauf changes. The load is launched in
    // the composition scope, not in this effect's scope.
    LaunchedEffect(aktiverLauf) {
        neuLaden()
    }

    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The error text appears above the list without hiding it.
        fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        aenderungen.forEach { aenderung ->
            AenderungZeile(aenderung, onZurueck = { aenderungOffen = aenderung })
        }
    }

    aenderungOffen?.let { aenderung ->
        AlertDialog(
            onDismissRequest = { aenderungOffen = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        aenderungOffen = null
                        scope.launch {
                            // The return value is not checked, so the reload follows whatever the
                            // revert's outcome.
                            sitzung.jaAenderungZuruecknehmen(aktiverLauf, aenderung.id)
                            neuLaden()
                        }
                    },
                ) { Text(stringResource(R.string.ja_zuruecknehmen)) }
            },
            dismissButton = {
                TextButton(onClick = { aenderungOffen = null }) { Text(stringResource(R.string.abbruch)) }
            },
        )
    }

    val k = kontakt
    // The edit dialog can only appear once a contact has been loaded.
    if (bearbeitenOffen && k != null) {
        KontaktBearbeitenDialog(
            kontakt = k,
            onAbbruch = { bearbeitenOffen = false },
            onSpeichern = { _, _, name, telefon, email, fertig ->
                // Nur die Felder, die sich gegenüber dem gespeicherten Kontakt geändert haben.
                val delta = JSONObject()
                if (name != k.name) {
                    delta.put("name", name)
                }
                if (telefon != (k.telefon ?: "")) {
                    delta.put("telefon", telefon)
                }
                if (email != (k.email ?: "")) {
                    delta.put("email", email)
                }
                scope.launch {
                    // If nothing changed, an empty delta is still sent.
                    val ok = sitzung.jaKontaktAendern(aktiverLauf, delta)
                    // The dialog gets the result through fertig. On failure it stays open and
                    // nothing is reloaded.
                    fertig(ok)
                    if (ok) {
                        bearbeitenOffen = false
                        neuLaden()
                    }
                }
            },
        )
    }
}
