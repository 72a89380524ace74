/*
 * Builds the body of the task page from state the caller holds: a note button, an undo bar for the
 * last finished task, a status message, a hint, and then either an empty state or one card per
 * task. Every status change goes through the stand callback with the string "offen" or "erledigt",
 * and every navigation goes through onUnterseite. The code only reads the passed states, except
 * that the undo clears zuletzt.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Aufgabe
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.warnen

/**
 * Der Inhalt einer Seite, also alles, was auf ihr steht.
 * [stand] setzt eine Aufgabe auf den übergebenen Stand („offen“ oder „erledigt“).
 */
@Composable
fun aufgabenSeiteInhalt(
    aufgaben: MutableState<List<Aufgabe>?>,
    hinweis: MutableState<String?>,
    meldung: MutableState<Pair<Boolean, String>?>,
    zuletzt: MutableState<Aufgabe?>,
    stand: (Aufgabe, String) -> Unit,
    onUnterseite: (Unterseite) -> Unit,
) {
    // The note button comes before every other branch, so it shows even while the list is still
    // loading or empty.
    Hauptknopf(
        stringResource(R.string.af_notiz_schreiben),
        { onUnterseite(Unterseite.Notiz) },
        Modifier.heightIn(min = 48.dp),
    )

    // The undo bar shows only while zuletzt holds a task.
    zuletzt.value?.let { aufgabe ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(flaecheGefuellt, knopfForm)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the label the remaining width, which pushes the undo button to the
            // end of the row.
            Text(
                stringResource(R.string.af_erledigt_wen),
                color = erledigt,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // This undo sets the last finished task back to "offen". It then clears zuletzt so the
            // bar disappears after a single tap.
            TextButton(
                onClick = {
                    stand(aufgabe, "offen")
                    zuletzt.value = null
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(stringResource(R.string.af_erledigt_rueckgaengig))
            }
        }
    }

    // The Boolean picks the style: (true, text) shows as Bestaetigung and (false, text) shows as
    // Meldung.
    meldung.value?.let { (erfolg, text) ->
        if (erfolg) Bestaetigung(text) else Meldung(text)
    }

    // This is independent of meldung, so both messages can appear at once.
    hinweis.value?.let { Meldung(it) }

    // The value is read once, so every when branch sees the same list and the smart cast to
    // non-null holds.
    val liste = aufgaben.value
    // A non-empty list becomes one card per task: ticking sends "erledigt" through stand, and
    // opening navigates with the task's id and title.
    when {
        // Null means nothing has been loaded yet. If a hint is already shown, the placeholder is
        // left out, so only the hint appears.
        liste == null -> {
            if (hinweis.value == null) Leerzustand(stringResource(R.string.ap_noch_nicht))
        }
        liste.isEmpty() -> Leerzustand(
            stringResource(R.string.af_leer_titel),
            stringResource(R.string.af_leer_text),
        )
        else -> liste.forEach { aufgabe ->
            AufgabeZeile(
                aufgabe = aufgabe,
                onAbhaken = {
                    stand(aufgabe, "erledigt")
                },
                onOeffnen = {
                    onUnterseite(
                        Unterseite.EineAufgabe(
                            id = aufgabe.id,
                            titel = aufgabe.titel,
                        ),
                    )
                },
            )
        }
    }
}

/** Eine Aufgabe. Das Häkchen ist der Knopf, das Rest die Fläche dazu. */
@Composable
private fun AufgabeZeile(
    aufgabe: Aufgabe,
    onAbhaken: () -> Unit,
    onOeffnen: () -> Unit,
) {
    // The tick button's label is resolved here and passed into aufgabeZeileInhalt together with
    // both callbacks.
    val abhaken = stringResource(R.string.af_erledigt_knopf)
    // The card is flat with a 1 dp border, drawn in warnen when aufgabe.ueberfaellig is true and
    // in kartenlinie otherwise.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            1.dp,
            if (aufgabe.ueberfaellig) warnen else kartenlinie,
        ),
    ) {
        aufgabeZeileInhalt(aufgabe, onAbhaken, abhaken, onOeffnen)
    }
}
