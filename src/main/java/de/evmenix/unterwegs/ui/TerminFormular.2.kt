/*
 * Builds parts of an appointment form: a row of value buttons for date, start and end time, the
 * platform date and time picker dialogs they open, and a read-only dropdown field. Each picker
 * parses the current string, falls back to a default when parsing fails, and returns the choice
 * through a callback as an ISO date or "HH:mm" text. The dropdown keeps its open flag in local
 * state and reports the chosen key, not its display text.
 */
package de.evmenix.unterwegs.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.time.LocalDate
import java.time.LocalTime

// Inhalt der Wann-Zeile: Datum, dann Beginn und Ende als Knöpfe, die Auswahldialoge öffnen.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.WannZeileFelder(
    datumAnzeige: String?,
    datumBeschriftung: String,
    datum: String,
    kontext: Context,
    onDatum: (String) -> Unit,
    beliebig: Boolean,
    nurVergangen: Boolean,
    von: String,
    vonBeschriftung: String,
    onVon: (String) -> Unit,
    bis: String,
    bisBeschriftung: String,
    onBis: (String) -> Unit,
) {
    // datumAnzeige must be non-null here, since the !! throws otherwise. The button shows the
    // display text while the dialog works on the raw ISO value in datum.
    WertKnopf(datumAnzeige!!, "$datumBeschriftung: $datumAnzeige") {
        oeffneDatum(kontext, datum, onDatum, beliebig, nurVergangen)
    }
    WertKnopf(von, "$vonBeschriftung: $von") { oeffneZeit(kontext, von, onVon) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("\u2013", color = tinteLeise, style = MaterialTheme.typography.titleSmall)
        // The dash and the end button sit in their own Row, so a wrapping flow row keeps them
        // together.
        WertKnopf(bis, "$bisBeschriftung: $bis") { oeffneZeit(kontext, bis, onBis) }
    }
}

// Datums-Dialog; ohne freie Wahl ([beliebig]) nur vergangene oder nur kommende Tage.
internal fun oeffneDatum(
    kontext: Context,
    datum: String,
    onDatum: (String) -> Unit,
    beliebig: Boolean = true,
    nurVergangen: Boolean = false,
) {
    // Anything that is not an ISO year-month-day string starts the dialog on today instead of
    // failing.
    val start = runCatching { LocalDate.parse(datum) }.getOrDefault(LocalDate.now())
    // DatePicker zählt Monate ab 0, LocalDate ab 1.
    val dialog = DatePickerDialog(
        kontext,
        { _, jahr, monat, tag -> onDatum(LocalDate.of(jahr, monat + 1, tag).toString()) },
        start.year,
        start.monthValue - 1,
        start.dayOfMonth,
    )
    // Ohne freie Wahl: entweder nur vergangene oder nur kommende Tage.
    if (!beliebig) {
        // For past-only dates the latest selectable moment is now. Otherwise the earliest is one
        // second before now, which blocks days before today.
        if (nurVergangen) dialog.datePicker.maxDate = System.currentTimeMillis()
        else dialog.datePicker.minDate = System.currentTimeMillis() - 1000L
    }
    // The limits are set before show(), so the first rendered calendar already respects them.
    dialog.show()
}

// Uhrzeit-Dialog im 24-Stunden-Format; ohne lesbare Vorgabe beginnt er bei 10:00.
internal fun oeffneZeit(kontext: Context, hhmm: String, onWahl: (String) -> Unit) {
    // An unparsable value starts the dialog at 10:00. Hour 9 and minute 5 are written as "09:05",
    // which LocalTime.parse reads back on the next open.
    val zeit = runCatching { LocalTime.parse(hhmm) }.getOrDefault(LocalTime.of(10, 0))
    TimePickerDialog(
        kontext,
        { _, stunde, minute -> onWahl(String.format(DEUTSCH, "%02d:%02d", stunde, minute)) },
        zeit.hour,
        zeit.minute,
        true,
    ).show()
}

// Ein Auswahlfeld: zeigt den Text der gewählten Option, das Klappmenü listet alle Optionen.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Auswahlfeld(
    beschriftung: String,
    wert: String,
    optionen: List<Pair<String, String>>,
    unter: Map<String, String> = emptyMap(),
    platzhalter: String? = null,
    onWahl: (String) -> Unit,
) {
    // The open flag lives only in this composable, so the menu closes again whenever it leaves
    // composition.
    var offen by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = offen,
        onExpandedChange = { offen = it },
    ) {
        // A wert with no matching key leaves the field empty. With duplicate keys, the first
        // pair's text is shown.
        val anzeige = optionen.firstOrNull { it.first == wert }?.second ?: ""
        // The field cannot be typed into, so onValueChange ignores input. The PrimaryNotEditable
        // anchor lets a tap on the field toggle the menu.
        OutlinedTextField(
            value = anzeige,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(beschriftung) },
            placeholder = platzhalter?.let { { Text(it) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = offen) },
        )
        ExposedDropdownMenu(
            expanded = offen,
            onDismissRequest = { offen = false },
        ) {
            // Each option reports its key, not its text, and then closes the menu.
            optionen.forEach { (schluessel, text) ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(text)
                            // The smaller second line appears only for keys that have an entry in
                            // unter.
                            unter[schluessel]?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    onClick = {
                        onWahl(schluessel)
                        offen = false
                    },
                )
            }
        }
    }
}
