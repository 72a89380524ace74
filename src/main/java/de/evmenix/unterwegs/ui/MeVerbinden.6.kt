/*
 * Shows one pair loaded from sitzung by paarId, with its history, and lets the user send a text,
 * optionally with a comment, or end the pair. Loading runs in a LaunchedEffect keyed on paarId and
 * zaehler, so bumping zaehler after a successful send reloads the pair. Sending calls
 * sitzung.sende inside a coroutine from rememberCoroutineScope, and the outcome is stored in
 * bestaetigung, which picks the success or error line. While a send is running, sendenGesperrt
 * blocks further sends, and beenden opens a confirmation dialog that launches paarBeenden.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ModPaar
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.getFlaecheGefuellt
import de.evmenix.unterwegs.ui.theme.getKartenlinie
import de.evmenix.unterwegs.ui.theme.getKnopfForm
import de.evmenix.unterwegs.ui.theme.getTinte
import de.evmenix.unterwegs.ui.theme.getTinteLeise
import kotlinx.coroutines.launch

@Composable
internal fun PaarSeite(
    sitzung: Sitzung,
    paarId: Int,
    auslauf: String,
    zurueck: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, and the loading indicator is shown. A reload does not reset it,
    // so the old content stays visible until the new result is assigned.
    var paar by remember { mutableStateOf<ModPaar?>(null) }
    // When first is true the line is drawn with Bestaetigung, when false with Meldung, and null
    // draws nothing. It is cleared whenever the main text changes.
    var bestaetigung by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Set only after a successful send made while rest was null. From then on it hides the whole
    // input section for as long as this state is remembered.
    var ausblenden by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var kommentar by remember { mutableStateOf("") }
    // True from the start to the end of a sende call. It disables the send button and also catches
    // a second tap that was queued before recomposition.
    var sendenGesperrt by remember { mutableStateOf(false) }
    // Only ever incremented. Each increment restarts the LaunchedEffect below.
    var zaehler by remember { mutableIntStateOf(0) }
    var beenden by remember { mutableStateOf(false) }

    // A change to either key cancels any lade that is still running and starts a new one.
    LaunchedEffect(paarId, zaehler) {
        paar = sitzung.lade(paarId)
    }

    Box(Modifier.fillMaxSize()) {
        // Padding is applied twice, so the top inset is 32dp and the other sides get 16dp.
        // imePadding comes before the scroll so the fields stay reachable above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The 48dp minimum height keeps the back button a usable touch target.
            TextButton(onClick = zurueck, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.mein_proviant))
            }

            // Resolved here because stringResource works only during composition, not inside the
            // click coroutine that uses it.
            val lokalisiert = stringResource(R.string.mod_auslaufend_letzte)
            val eintrag = paar
            if (eintrag == null) {
                EvmenixSchleife()
            } else {
                // Heading semantics let screen readers jump straight to this title.
                Text(
                    eintrag.eltern,
                    color = getTinte(),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    stringResource(R.string.mod_seit, wann(eintrag.seit, "dd.MM.yyyy")),
                    color = getTinteLeise(),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only for an empty history, in which case the forEach below draws nothing.
                if (eintrag.verlauf.isEmpty()) {
                    Text(
                        stringResource(R.string.mod_leer),
                        color = getTinteLeise(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                eintrag.verlauf.forEach { Blase(it) }

                HorizontalDivider(color = getKartenlinie())

                // Destructures the pair into its success flag and its message.
                bestaetigung?.let { (ok, satz) ->
                    if (ok) Bestaetigung(satz) else Meldung(satz)
                }

                if (!ausblenden) {
                    // rest selects the mode. When it is non-null, the count is shown and passed to
                    // sende, and only the text is cleared after success. When it is null, a
                    // success hides the section, and only then is the end button offered.
                    val was = eintrag.rest
                    if (was != null) {
                        // was serves as both the plural quantity and a format argument: for
                        // example, was = 1 selects the singular form, and auslauf is formatted
                        // with the day-month-year pattern.
                        Text(
                            pluralStringResource(
                                R.plurals.mod_auslaufend_paar,
                                was,
                                wann(auslauf, "dd.MM.yyyy"),
                                was,
                            ),
                            color = getTinte(),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(getFlaecheGefuellt(), getKnopfForm())
                                .padding(12.dp),
                        )
                    }
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(4000); bestaetigung = null },
                        label = { Text(stringResource(R.string.mod_leiste)) },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                    )
                    // The comment field appears only when kernzeit is false, and its input is
                    // capped at 1000 characters.
                    if (!eintrag.kernzeit) {
                        OutlinedTextField(
                            value = kommentar,
                            onValueChange = { kommentar = it.take(1000) },
                            label = { Text(stringResource(R.string.mod_kommentar_leiste)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Hauptknopf(
                        text = stringResource(R.string.mod_senden),
                        onClick = {
                            scope.launch {
                                // A second tap can launch before recomposition disables the
                                // button. In that case it only shows the localized message and
                                // does not send.
                                if (sendenGesperrt) {
                                    bestaetigung = false to lokalisiert
                                } else {
                                    sendenGesperrt = true
                                    // Whitespace is trimmed, so "  hi " is sent as "hi", and a
                                    // blank comment is sent as null.
                                    val kommentarText = kommentar.trim().takeIf { it.isNotEmpty() }
                                    when (
                                        val ergebnis = sitzung.sende(paarId, text, kommentarText, was)
                                    ) {
                                        is ProvAktion.Ergebnis -> {
                                            // On success the pair is reloaded through zaehler.
                                            // Either the section is hidden or the text is cleared,
                                            // depending on was, and the comment is always cleared.
                                            bestaetigung = if (ergebnis.ok) {
                                                // Laedt das Paar neu
                                                zaehler++
                                                if (was == null) ausblenden = true else text = ""
                                                kommentar = ""
                                                true to ergebnis.satz
                                            } else {
                                                // On failure the text and comment are kept, so the
                                                // user can retry.
                                                false to ergebnis.satz
                                            }
                                        }

                                        is ProvAktion.Gedrosselt ->
                                            bestaetigung = false to "${ergebnis.satz} $lokalisiert"
                                    }
                                    // Reset after either result type, so the button is enabled
                                    // again if the text is still non-blank.
                                    sendenGesperrt = false
                                }
                            }
                        },
                        enabled = !sendenGesperrt && text.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // The end button is offered only when the entry has no rest.
                    if (was == null) {
                        Zweitknopf(
                            stringResource(R.string.mod_beenden),
                            onClick = { beenden = true },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
    // Confirming closes the dialog before paarBeenden is launched and hands zurueck to it.
    // Dismissing or tapping outside only closes the dialog. The message uses the loaded eltern, or
    // no name if the pair is not loaded yet.
    if (beenden) {
        AlertDialog(
            onDismissRequest = { beenden = false },
            confirmButton = {
                TextButton(
                    onClick = { beenden = false; scope.launch { paarBeenden(sitzung, paarId, zurueck) } },
                    content = ComposableSingletonsMeVerbindenKt.`lambda-6`,
                )
            },
            dismissButton = {
                TextButton(onClick = { beenden = false }, content = ComposableSingletonsMeVerbindenKt.`lambda-7`)
            },
            title = ComposableSingletonsMeVerbindenKt.`lambda-8`,
            text = { Text(stringResource(R.string.mod_beenden_text, paar?.eltern ?: "")) },
        )
    }
}
