/*
 * Lays out a scrolling form for entering a new appointment: a two-way choice, a description, a
 * type picker, date and times, a packing field and a note. Every field's value lives in saveable
 * state inside TerminNeuSeite and is handed to each child as a value plus a setter lambda, so
 * children change the form only by calling back up. The session is read only to pass
 * googleVerbunden on to the note field.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte

@Composable
fun TerminNeuSeite(
    sitzung: Sitzung
) {
    // rememberSaveable keeps each entry across recomposition and configuration changes; the times
    // start as "07:00" to "08:00", the other fields empty or false.
    var ganztaegig by rememberSaveable { mutableStateOf(false) }
    var beschreibung by rememberSaveable { mutableStateOf("") }
    var dienst by rememberSaveable { mutableStateOf("") }
    var datum by rememberSaveable { mutableStateOf("") }
    var startZeit by rememberSaveable { mutableStateOf("07:00") }
    var endZeit by rememberSaveable { mutableStateOf("08:00") }
    var material by rememberSaveable { mutableStateOf("") }
    var notiz by rememberSaveable { mutableStateOf("") }
    // Order matters here: index 1 stands for ganztaegig = true, index 0 for false.
    val arten = listOf(R.string.termin_art_einzeln, R.string.termin_art_gemeinsam)

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SingleChoiceSegmentedButtonRow {
            // A button shows as selected when its index agrees with the flag, so ganztaegig false
            // marks index 0 and true marks index 1; exactly one is selected at a time.
            arten.forEachIndexed { index, label ->
                SegmentedButton(
                    selected = (index == 1) == ganztaegig,
                    onClick = {
                        ganztaegig = index == 1
                        // The second choice carries no packing list.
                        if (ganztaegig) material = ""
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, arten.size, knopfForm),
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = famBlauHell, activeContentColor = famBlauGedrueckt,
                        activeBorderColor = rand, inactiveContainerColor = karte,
                        inactiveContentColor = tinte, inactiveBorderColor = rand
                    ),
                    icon = {}
                ) { Text(stringResource(label), style = MaterialTheme.typography.labelLarge) }
            }
        }

        // take(100) cuts longer input, pasted text included, down to its first 100 characters.
        OutlinedTextField(
            value = beschreibung,
            onValueChange = { beschreibung = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Beschreibung") },
            placeholder = { Text("Elternabend-Abholung, Zahnarzt…") },
            singleLine = true
        )
        // Is handed setters for both dienst and beschreibung, so it can change the description as
        // well as the type.
        DienstartMarken(dienst, { dienst = it }, beschreibung, { beschreibung = it })
        // Times are compared as strings, which orders zero-padded "HH:mm" correctly; moving the
        // start to "08:30" while the end is "08:00" replaces the end with plusStunde("08:30").
        // Changing the end runs no such check.
        WannZeile(
            datum, startZeit, endZeit,
            { datum = it }, { startZeit = it; if (endZeit <= it) endZeit = plusStunde(it) }, { endZeit = it }
        )

        // take(120) caps the packing list; only choosing index 1 clears it.
        OutlinedTextField(
            value = material,
            onValueChange = { material = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Was einpacken?") },
            placeholder = { Text("Badehose, Stiefel") }
        )

        // neuerTermin is always true on this screen.
        NotizFeld(notiz, googleVerbunden = sitzung.googleVerbunden, neuerTermin = true) { notiz = it }
    }
}
