/*
 * Builds the type and location inputs of a form from an optional JSON object. ArtUndOrt reads the
 * "arten", "orte" and "vorgaben" entries, shows the types in a selectable row, then a dropdown of
 * locations with an extra "__frei" entry that opens a free-text field. The private helpers build
 * the pieces of a dropdown, and all of them share one MutableState<Boolean> open flag. Each option
 * click reports its key and then sets that flag to false. The saved states merk and sieFrei
 * outlive recomposition and are passed to every callback.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.tinteLeise
import org.json.JSONObject

private fun String.ignoreText() {
}

@Composable
private fun auswahlfeldLabel(label: String) {
    Text(label)
}

@Composable
private fun auswahlfeldHint(hint: String) {
    Text(hint, color = tinteLeise)
}

@Composable
private fun auswahlfeldTrailingIcon(expanded: MutableState<Boolean>) {
    // The arrow's state is read from the same open flag that the options clear.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = auswahlfeldExpanded(expanded))
}

private fun dismissAuswahlfeld(expanded: MutableState<Boolean>) {
    setAuswahlfeldExpanded(expanded, false)
}

@Composable
private fun ColumnScope.auswahlOptions(
    optionenListe: List<Pair<String, String>>,
    onWert: (String) -> Unit,
    unter: Map<String, String>,
    expanded: MutableState<Boolean>,
) {
    // Each pair is (key, label): the key goes to onWert and to the subtitle lookup, while the
    // label is what is shown.
    optionenListe.forEach { (wert, label) ->
        val zuwahl = remember(onWert, wert) {
            {
                onWert(wert)
                setAuswahlfeldExpanded(expanded, false)
            }
        }
        DropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(label, style = MaterialTheme.typography.titleSmall)
                    // Untertitel nur, wenn zum Schluessel einer hinterlegt ist
                    unter[wert]?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            onClick = zuwahl,
            modifier = Modifier.heightIn(min = 48.dp),
        )
    }
}

@Composable
fun ArtUndOrt(
    auswahl: JSONObject?,
    typ: String,
    onTyp: (String) -> Unit,
    ort: String,
    onOrt: (String) -> Unit,
) {
    // When auswahl is null the safe call passes null on to objekte.
    val artenListe = objekte(auswahl?.optJSONArray("arten"))
    val vorgaben = auswahl?.optJSONObject("vorgaben")
    // Created once and restored after recreation, then handed to the type row and to both location
    // callbacks.
    val merk = rememberSaveable { artUndOrtInitialState() }

    FlowRow(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        artUndOrtRow(artenListe, typ, onTyp, merk, vorgaben, onOrt)
    }

    val orte = objekte(auswahl?.optJSONArray("orte"))
    // optString yields "" for a missing field, so a location without "key" gets an empty key.
    val optionen = orte.map { it.optString("key") to it.optString("label") }
    // Example: [{key:a,label:Büro,unter:2. Stock},{key:b,label:Halle}] gives options
    // (a,Büro),(b,Halle) and the map {a=2. Stock}, because blank subtitles are dropped. With
    // duplicate keys, the last one wins.
    val unter = orte.filter { it.optString("unter").isNotBlank() }
        .associate { it.optString("key") to it.optString("unter") }
    val anderer = stringResource(R.string.tz_ort_anderer)
    // Example: ort "x" with keys a and b gives false. Because of rememberSaveable, this only seeds
    // the first value of sieFrei.
    val bekannt = optionen.any { it.first == ort }
    val sieFrei = rememberSaveable { artUndOrtFreeState(bekannt, ort) }
    // „__frei" steht fuer den Eintrag „Anderer" mit Freitext
    Auswahlfeld(
        stringResource(R.string.tz_ort),
        if (artUndOrtFreeSelected(sieFrei)) "__frei" else ort,
        optionen + ("__frei" to anderer),
        unter,
    ) { k: String ->
        artUndOrtOnTypeChanged(onOrt, merk, sieFrei, k)
    }
    // The text field edits ort directly, so free mode keeps the typed text rather than "__frei".
    if (artUndOrtFreeSelected(sieFrei)) {
        OutlinedTextField(
            value = ort,
            onValueChange = { it: String -> artUndOrtTextChanged(onOrt, merk, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.tz_ort)) },
            placeholder = { Text(stringResource(R.string.tz_ort_anderer)) },
        )
    }
}
