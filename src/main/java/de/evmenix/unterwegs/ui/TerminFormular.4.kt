package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import org.json.JSONObject

/** Neuer Auswahl-Zustand, anfangs nicht gesetzt. */
private fun newPickedFlag(): MutableState<Boolean> = mutableStateOf(false)

/** [pickedState] ist der Auswahl-Zustand. */
private fun readPickedFlag(pickedState: MutableState<Boolean>): Boolean = pickedState.value

/** [pickedState] ist der Auswahl-Zustand, [value] der zu setzende Wert. */
private fun writePickedFlag(pickedState: MutableState<Boolean>, value: Boolean) {
    pickedState.value = value
}

/**
 * Neuer Frei-Zustand: anfangs gesetzt, wenn [orteVorhanden] nicht gilt und
 * [ortText] nicht leer ist.
 */
private fun newFreiFlag(orteVorhanden: Boolean, ortText: String): MutableState<Boolean> =
    mutableStateOf(!orteVorhanden && ortText.isNotEmpty())

/** [freiState] ist der Frei-Zustand ([newFreiFlag]). */
private fun readFreiFlag(freiState: MutableState<Boolean>): Boolean = freiState.value

/** [freiState] ist der Frei-Zustand; [value] der zu setzende Wert. */
private fun writeFreiFlag(freiState: MutableState<Boolean>, value: Boolean) {
    freiState.value = value
}

/**
 * Die Art-Chips: je Art ein auswählbarer Chip. Ein Klick übernimmt die Art und
 * füllt, solange noch nichts ausgewählt wurde, den Ort-Text aus [ortKiste].
 */
@Composable
private fun FlowRowScope.artUndOrtChips(
    arten: List<JSONObject>, artKey: String, onArt: (String) -> Unit,
    pickedState: MutableState<Boolean>, ortKiste: JSONObject?, onOrtText: (String) -> Unit,
) {
    // A chip click never sets the picked state itself, so each click refills the Ort text from
    // ortKiste until the user types or picks. A null ortKiste, or one without this key, leaves the
    // text unchanged.
    arten.forEach { a ->
        val key = a.optString("key")
        val gewaehlt = artKey == key
        val label = a.optString("label")
        Text(
            // 'hilfeplangespraech' zeigt der Chip als "HPG"; das volle Label
            // bleibt in der Semantik.
            text = (if (gewaehlt) "✓ " else "") + if (key == "hilfeplangespraech") "HPG" else label,
            style = MaterialTheme.typography.labelLarge,
            color = if (gewaehlt) famBlauGedrueckt else tinte,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(knopfForm)
                .background(if (gewaehlt) famBlauHell else karte)
                .border(1.dp, if (gewaehlt) famBlau else rand, knopfForm)
                // ‚ausgewählt‘ ist ein ZUSTAND, bei dem das Häkchen (✓), die Füllung
                // und der Rahmen ALLES tragen: `selectable` nimmt ihn in die
                // Semantik auf, sodass TalkBack den Zustand ansagt – nicht nur die
                // sichtbare Optik.
                .selectable(
                    selected = gewaehlt, role = androidx.compose.ui.semantics.Role.RadioButton,
                    onClick = { onArt(key); if (!pickedState.value && ortKiste?.has(key) == true) onOrtText(ortKiste.optString(key)) },
                )
                .semantics {
                    // Das sichtbare Label vollständig (die Chip-Anzeige kann abkürzen).
                    contentDescription = label
                }
                .padding(horizontal = 12.dp, vertical = 13.dp),
        )
    }
}

/**
 * Art-Auswahl: "__frei" setzt den Frei-Zustand und leert die Art, jeder andere
 * Schlüssel wird als Art übernommen.
 */
private fun artUndOrtPick(
    onArt: (String) -> Unit, pickedState: MutableState<Boolean>,
    freiState: MutableState<Boolean>, k: String,
) {
    // Set before the callbacks so later chip clicks no longer overwrite the Ort with the ortKiste
    // default.
    pickedState.value = true
    // With "__frei" the art is emptied, so no chip whose key is non-empty shows as selected.
    if (k == "__frei") { freiState.value = true; onArt("") }
    else { freiState.value = false; onArt(k) }
}

/** Übernimmt den Ort-Text (höchstens 255 Zeichen) und setzt den Auswahl-Zustand. */
private fun artUndOrtTextInput(onOrtText: (String) -> Unit, pickedState: MutableState<Boolean>, full: String) {
    // Typing counts as a choice: from now on chip clicks keep the typed Ort instead of filling in
    // the ortKiste default.
    pickedState.value = true
    // Pasted text is cut, not rejected. For example, 300 characters keep the first 255, and
    // shorter input passes unchanged.
    onOrtText(full.take(255))
}

/** Einzeiliges Feld für das „Was“ des Termins, höchstens 100 Zeichen. */
@Composable
fun WasFeld(was: String, nachtragen: Boolean = false, onWas: (String) -> Unit) {
    // onValueChange passes on at most 100 characters. A longer paste is cut to its first 100, so
    // `was` never grows beyond that.
    OutlinedTextField(
        value = was, onValueChange = { onWas(it.take(100)) },
        label = { Text(stringResource(if (nachtragen) R.string.nt_was else R.string.tz_was) + " " + stringResource(R.string.tz_freiwillig)) },
        placeholder = { },
        supportingText = { },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
}

/** Mehrzeiliges Notizfeld; der Hinweis darunter hängt von [aendern], [eigene] und [google] ab. */
@Composable
fun NotizFeld(text: String, aendern: Boolean = false, google: Boolean = false,
              eigene: Boolean = false, onText: (String) -> Unit) {
    // Read here because CompositionLocals are only available during composition, not inside the
    // key-event lambda.
    val fokusVerwalter = LocalFocusManager.current
    OutlinedTextField(
        value = text, onValueChange = onText,
        label = { Text(stringResource(R.string.nt_notiz)) },
        placeholder = { },
        supportingText = { Text(stringResource(
            when { aendern -> R.string.tz_notiz_leer; eigene -> R.string.tz_notiz_eigene; else -> R.string.tz_notiz_unter
        }) + if (google) " ${stringResource(R.string.tz_notiz_google)}" else "") },
        // Tab (mit Umschalt rückwärts) wechselt den Fokus, statt ein Tabzeichen einzufügen.
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
            if (event.key == Key.Tab && event.type == KeyEventType.KeyDown) {
                // Returning true consumes the Tab press, so the field never receives it. Only
                // KeyDown is handled; the matching KeyUp returns false and passes on.
                fokusVerwalter.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next); true
            } else false
        },
        minLines = 3,
    )
}
