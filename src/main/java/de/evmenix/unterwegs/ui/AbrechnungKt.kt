/*
 * Compose building blocks for a monthly settlement screen. MonatBlatt renders one month from
 * server JSON and hands a Bezug to its onRueckfrage callback when the user wants to ask something.
 * RueckfrageInhalt edits the question text held in caller-owned MutableState and sends it through
 * tun as a path plus JSON body. fachkraftGewaehlt and auswahlSchliessen both close the picker, and
 * only a change of person clears the month state.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import org.json.JSONObject

// Inhalt des Rückfrage-Dialogs: Text eingeben und an den Server schicken
@Composable
internal fun RueckfrageInhalt(
    bezug: Bezug,
    rueckfrageText: MutableState<String>,
    rueckfrageBezug: MutableState<Bezug?>,
    abrechnung: JSONObject?,
    tun: (String, JSONObject) -> Unit,
) {
    // A Bezug with blank text, such as the general one built in MonatBlatt, gets no heading line.
    if (bezug.text.isNotBlank()) {
        Text(
            stringResource(R.string.ma_rueckfrage_zu, bezug.text),
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    OutlinedTextField(
        value = rueckfrageText.value,
        // Eingabe auf 2000 Zeichen begrenzt
        onValueChange = { rueckfrageText.value = it.take(2000) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.ma_rueckfrage_text)) },
        maxLines = 6,
        minLines = 3,
    )
    Text(
        stringResource(R.string.ma_rueckfrage_folge),
        color = tinteLeise,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Zweitknopf(stringResource(R.string.abbrechen), { rueckfrageBezug.value = null }, Modifier.weight(1f))
        Hauptknopf(
            stringResource(R.string.ma_rueckfrage_senden),
            {
                // Clearing the Bezug before the call is harmless because bezug is this function's
                // own parameter, and the typed text stays in rueckfrageText.
                rueckfrageBezug.value = null
                // A missing id or a null abrechnung both yield 0. With id 17 the path is
                // "abrechnung/17/rueckfrage", and with null it is "abrechnung/0/rueckfrage".
                tun(
                    "abrechnung/" + (abrechnung?.optInt("id") ?: 0) + "/rueckfrage",
                    JSONObject()
                        .put("text", rueckfrageText.value.trim())
                        .put("art", bezug.art)
                        .put("bezug_id", bezug.id)
                        .put("bezug_text", bezug.text),
                )
            },
            Modifier.weight(1f).heightIn(min = 48.dp),
            rueckfrageText.value.isNotBlank(),
        )
    }
}

// Auswahl schließen; bei einer anderen Fachkraft die monatsbezogenen Zustände zurücksetzen
private fun fachkraftGewaehlt(
    fachkraft: Fachkraft?,
    auswahlOffen: MutableState<Boolean>,
    gewaehlt: MutableState<Fachkraft?>,
    tabIndex: MutableState<Int>,
    abrechnung: MutableState<JSONObject?>,
    meldung: MutableState<String?>,
    fehler: MutableState<String?>,
) {
    // The picker closes on every choice, even when nothing else changes.
    auswahlOffen.value = false
    // The safe calls make null comparable. Picking the same fk again only closes the picker, while
    // switching from a person to null resets the state and clears the selection.
    if (fachkraft?.fk != gewaehlt.value?.fk) {
        gewaehlt.value = fachkraft
        // The tab index, the loaded month and both messages belong to the previous person, so they
        // are dropped.
        tabIndex.value = 0
        abrechnung.value = null
        meldung.value = null
        fehler.value = null
    }
}

/**
 * Closes the picker without touching the selection, unlike fachkraftGewaehlt.
 */
private fun auswahlSchliessen(auswahlOffen: MutableState<Boolean>) {
    auswahlOffen.value = false
}

@Composable
internal fun MonatBlatt(m: JSONObject, onRueckfrage: ((Bezug?) -> Unit)?) {
    // "Rückfrage stellen" nur, wenn der Server sie erlaubt (darf_rueckfrage)
    val darfRueckfrage = m.optBoolean("darf_rueckfrage")
    // Oben der Monat mit Stand und Stunden.
    AbrKarte { MonatBlatt(m) }
    AbrKarte {
        // This local helper puts an arrow and its text side by side, with a space before the text.
        @Composable
        fun zeile(pfeil: String, text: String) {
            Row {
                Text(pfeil, style = MaterialTheme.typography.bodyMedium, color = tinte)
                Text(" "+text, style = MaterialTheme.typography.bodyMedium, color = tinte)
            }
        }
        Text(
            stringResource(R.string.ma_monat),
            style = MaterialTheme.typography.titleMedium,
            color = tinte,
        )
        Ueberschrift(stringResource(R.string.ma_monat_lesen_h))
        zeile("→", stringResource(R.string.ma_monat_lesen_a))
        zeile("→", stringResource(R.string.ma_monat_lesen_b))
        zeile("→", stringResource(R.string.ma_monat_lesen_c))
    }
    val warnung = m.optNonBlankString("warnung")
    if (warnung != null) Meldung(warnung)
    val rueckfragen = objekte(m.optJSONArray("rueckfragen"))
    if (rueckfragen.isNotEmpty()) {
        Ueberschrift(stringResource(R.string.ma_rueckfragen))
        AbrKarte {
            Text(
                rueckfragen.foldIndexed(StringBuilder()) { i, sb, r ->
                    if (i > 0) sb.append("\n\n")
                    sb.append(r.optString("angelegt_von"))
                        .append(" · ").append(datumKurz(r.optString("angelegt_am")))
                    if (r.optString("text").isNotBlank()) sb.append("\n").append(r.optString("text"))
                    r.optString("antwort").takeIf { it.isNotBlank() }
                        ?.let { sb.append("\n↳ ").append(it) }
                    sb
                }.toString(),
                style = MaterialTheme.typography.bodySmall, color = tinteLeise,
            )
        }
    }
    // Woraus gets the callback only when questions are allowed.
    Woraus(m, if (darfRueckfrage) onRueckfrage else null)
    if (darfRueckfrage) {
        Text(
            stringResource(R.string.ma_rueckfrage_link),
            style = MaterialTheme.typography.bodyMedium,
            color = famBlauGedrueckt,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { onRueckfrage?.invoke(Bezug("sonstiges", 0, "")) }
                .wrapContentHeight(Alignment.CenterVertically),
        )
    }
    Text(
        stringResource(R.string.ma_am_rechner),
        style = MaterialTheme.typography.bodySmall, color = tinteLeise,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    // Adds bottom spacing after the closing hint.
    Spacer(Modifier.size(8.dp))
}
