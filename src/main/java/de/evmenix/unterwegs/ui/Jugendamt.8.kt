/*
 * Renders the form inside the bottom sheet for setting a youth-office contact, reading and writing
 * MutableState objects owned by the caller. Apart from the scroll position it keeps no state of
 * its own, and email validity, the note and its visibility all come from the caller. A header row
 * sits above a column. In that column a scrollable middle section shrinks to fit, while the
 * divider and the footer holding the save button stay below it, and imePadding lifts the whole
 * column above the keyboard. Completeness and the button's enabled flag are recomputed from the
 * current state values on every recomposition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

/**
 * Inhalt des Bottom Sheets zum Festlegen des Jugendamts: Titelzeile,
 * Amtswahl, Name, Telefon und Mail, die Hinweise und der Speichern-Knopf.
 *
 * Ohne vorgegebenes [kontakt] lässt sich das Jugendamt erst noch wählen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.angabenBlattSheet(
    onDismiss: () -> Unit,
    title: String,
    kontakt: JaKontakt?,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    emailError: Boolean,
    emailState: MutableState<String>,
    showNote: Boolean,
    note: String?,
    amtState: MutableState<Int>,
    anredeState: MutableState<String>,
    amtOptions: List<Pair<Int, String>>,
    fehlerState: MutableState<String?>,
    saveBlockedState: MutableState<Boolean>,
    onSave: (
        amt: Int,
        anrede: String,
        name: String,
        telefon: String,
        email: String,
        fertig: (String?) -> Unit,
    ) -> Unit,
) {
    // onPreviewKeyEvent sees key events before the focused text field does, so Escape closes the
    // sheet even while the user is typing.
    Column(
        // Escape schließt das Sheet.
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                onDismiss()
                // Only the key-up is consumed; an Escape key-down and every other key return false
                // and pass on to the fields.
                true
            } else {
                false
            }
        },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left over after the close button, so a long
            // title wraps instead of squeezing the button; heading semantics marks it as a heading
            // for screen readers.
            Text(
                title,
                Modifier
                    .weight(1f)
                    .semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
            )
            // The 48dp minimum height keeps the close button a reasonably sized touch target.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(stringResource(R.string.schliessen))
            }
        }
        // imePadding sits on the column that holds both the fields and the footer, so the save
        // button stays above the keyboard as well.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding(),
        ) {
            // weight(1f, fill = false) lets this section take only the height its content needs,
            // capped at what the divider and footer leave over. Without it, a long form would push
            // the footer off the sheet instead of scrolling.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A pending error is shown above all the fields.
                fehlerState.value?.let { Meldung(it) }
                // Office and Anrede chips appear only without a given kontakt. An amtState of 0
                // counts as "no office chosen", as the completeness check below shows.
                if (kontakt == null) {
                    Text(
                        stringResource(R.string.ja_welches_amt),
                        color = tinte,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        choiceChips(amtOptions, amtState)
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        anredeChips(anredeState)
                    }
                }
                // Each keystroke writes into nameState, which the completeness check below reads,
                // so the button switches on or off as the user types.
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.ja_name)) },
                    singleLine = true,
                )
                // The name hint appears only in the opposite case from the chips, when a kontakt
                // is given.
                if (kontakt != null) {
                    Text(
                        stringResource(R.string.ja_name_hinweis),
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The phone number is not part of the completeness check, so an empty phone never
                // blocks saving.
                OutlinedTextField(
                    value = phoneState.value,
                    onValueChange = { phoneState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.ja_telefon)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = emailState.value,
                    onValueChange = { emailState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.ja_email)) },
                    supportingText = if (emailError) {
                        { Text(stringResource(R.string.ja_email_falsch)) }
                    } else {
                        // With no email error the field gets no supporting line at all.
                        null
                    },
                    isError = emailError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // The caller's note takes precedence. For example, with kontakt null, email "a@b"
                // and showNote true with a non-null note, only the note is shown and the new-mail
                // hint is not.
                if (showNote && note != null) {
                    Text(
                        note,
                        color = tinte,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else if (kontakt == null && emailState.value.isNotBlank()) {
                    Text(
                        stringResource(R.string.ja_email_hinweis_neu),
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The divider lies outside the scrolling section, so it stays fixed between the fields
            // and the footer.
            HorizontalDivider(color = trennlinie)
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Ohne Name, mit falscher Mail oder ohne gewähltes Amt wird nicht gespeichert.
                val unvollstaendig = nameState.value.isBlank() || emailError ||
                    (kontakt == null && amtState.value == 0)
                if (unvollstaendig) {
                    // Only one reason is shown, checked in order: office, then name, then mail.
                    // With kontakt null, amtState 0 and a blank name, only ja_fehlt_amt appears.
                    // The else branch can only be reached when emailError is true, because
                    // unvollstaendig needs at least one of the three conditions.
                    Text(
                        stringResource(
                            when {
                                kontakt == null && amtState.value == 0 -> R.string.ja_fehlt_amt
                                nameState.value.isBlank() -> R.string.ja_fehlt_name
                                else -> R.string.ja_email_falsch
                            },
                        ),
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button is enabled only when the form is complete and saveBlockedState is
                // false. submitAngaben receives the states themselves, not their current
                // values.
                Hauptknopf(
                    stringResource(R.string.ja_speichern),
                    {
                        // The lambda captures the state objects themselves, not snapshots of their
                        // values. Whatever submitAngaben reads from them therefore reflects the
                        // edits made up to the click, not the values from the last recomposition.
                        submitAngaben(
                            onSave,
                            fehlerState,
                            saveBlockedState,
                            amtState,
                            anredeState,
                            nameState,
                            phoneState,
                            emailState,
                        )
                    },
                    Modifier.fillMaxWidth(),
                    !unvollstaendig && !saveBlockedState.value,
                )
            }
        }
    }
}
