/*
 * Renders three pages of a new-appointment form and a row of service-type chips. Every page reads
 * the current values from MutableState holders owned by the caller and writes each edit straight
 * back into them, so the caller keeps the whole form state across pages. The date-and-time
 * callback also adjusts the end time, and the extra-notes field shows only outside core hours.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import org.json.JSONObject

@Composable
private fun TerminNeuSeiteFamilie(
    familien: List<Familie>,
    familieWahl: MutableState<String>,
    datum: MutableState<String>,
    zeitVon: MutableState<String>,
    zeitBis: MutableState<String>,
    zusatz: MutableState<String>,
) {
    // With exactly one family, only its name is shown and familieWahl is never written. With any
    // other count, including zero, the picker gets id-name pairs and stores the chosen id.
    if (familien.size == 1) {
        Text(familien[0].name, style = MaterialTheme.typography.titleMedium, color = tinte)
    } else {
        Auswahlfeld(
            beschriftung = stringResource(R.string.tz_familie),
            wert = familieWahl.value,
            optionen = familien.map { it.id to it.name },
            kinder = familien.associate { it.id to it.kinder },
            platzhalter = stringResource(R.string.tz_familie_waehlen),
            onWert = { familieWahl.value = it },
        )
    }

    WannZeile(
        tag = datum.value,
        von = zeitVon.value,
        bis = zeitBis.value,
        onTag = { datum.value = it },
        onVon = {
            zeitVon.value = it
            // Endzeit nachziehen, wenn sie nicht mehr nach dem Beginn liegt
            if (zeitBis.value <= it) zeitBis.value = plusStunde(it)
        },
        onBis = { zeitBis.value = it },
    )
    // Zusatzfeld nur für Termine außerhalb der Kernzeit
    if (ausserhalbKernzeit(datum.value, zeitVon.value, zeitBis.value)) {
        OutlinedTextField(
            value = zusatz.value,
            onValueChange = { zusatz.value = it },
            label = { Text(stringResource(R.string.tz_zusatz)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun TerminNeuSeiteArt(
    was: MutableState<String>,
    art: MutableState<String>,
    ort: MutableState<String>,
    artDaten: MutableState<JSONObject>,
) {
    WasFeld(wert = was.value, onWert = { was.value = it })
    // artDaten is only read here, because ArtUndOrt receives write callbacks for art and ort
    // alone.
    ArtUndOrt(
        daten = artDaten.value,
        art = art.value,
        onArt = { art.value = it },
        ort = ort.value,
        onOrt = { ort.value = it },
    )
}

@Composable
private fun TerminNeuSeiteNotiz(
    sitzung: Sitzung,
    notiz: MutableState<String>,
) {
    NotizFeld(
        wert = notiz.value,
        googleVerbunden = sitzung.googleVerbunden,
        onWert = { notiz.value = it },
    )
}

// ─── Feldteile ───────────────────────────────────────────────────────────────

@Composable
fun DienstartMarken(
    dienstart: String,
    onDienstart: (String) -> Unit,
    was: String,
    onWas: (String) -> Unit,
) {
    FlowRow(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The content receives the FlowRow scope as this. selectableGroup marks the chips as a
        // single selection set for accessibility.
        DienstartMarkenInhalt(dienstart, onDienstart, was, onWas, this)
    }
}
