package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Aufgabe
import de.evmenix.unterwegs.ui.theme.akzentGedaempft
import de.evmenix.unterwegs.ui.theme.akzentPrimaer
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.gedaempft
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
    ausgewaehlt: MutableState<Aufgabe?>,
    stand: (Aufgabe, String) -> Unit,
    onUnterseite: (Unterseite) -> Unit,
) {
    Hauptknopf(
        stringResource(R.string.af_notiz_schreiben),
        { onUnterseite(Unterseite.Notiz) },
        Modifier.heightIn(min = 48.dp),
    )

    ausgewaehlt.value?.let { aufgabe ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(flaecheGefuellt, knopfForm)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                stringResource(R.string.af_erledigt_wen),
                color = erledigt,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // This undo sets the selected task back to "offen". It then clears ausgewaehlt so the
            // bar disappears after a single tap.
            TextButton(
                onClick = {
                    stand(aufgabe, "offen")
                    ausgewaehlt.value = null
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(stringResource(R.string.af_erledigt_rueckgaengig))
            }
        }
    }

    // When erfolg is true the text is shown as a confirmation; otherwise it is shown as an error
    // message.
    meldung.value?.let { (erfolg, text) ->
        if (erfolg) Bestaetigung(text) else Meldung(text)
    }

    hinweis.value?.let { Meldung(it) }

    val liste = aufgaben.value
    when {
        // A null list and an empty list are different states. Null shows a hint or a "noch nicht"
        // placeholder. An empty list shows its own empty-state title and text.
        liste == null -> {
            // A null list with a hinweis set shows only that hinweis, which is rendered above, so
            // the placeholder would otherwise sit under the message. A null list with no hinweis
            // shows the "noch nicht" placeholder.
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
    val abhaken = stringResource(R.string.af_erledigt_knopf)
    // An overdue task gets the warnen border instead of kartenlinie. Elevation is zero, so the
    // border alone outlines the card.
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
        // The abhaken label is resolved here and passed in as a String, because the semantics
        // block runs outside composable scope.
        AufgabeZeileInhalt(aufgabe, onAbhaken, abhaken, onOeffnen)
    }
}

/**
 * Was auf der Karte steht.
 */
@Composable
fun AufgabeZeileInhalt(
    aufgabe: Aufgabe,
    onAbhaken: () -> Unit,
    abhaken: String,
    onOeffnen: () -> Unit,
) {
    // The row holds two click targets: the text column calls onOeffnen and the tick box calls
    // onAbhaken.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onOeffnen)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Erst „wiederholt", dann der Name, beides in einer Zeile.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (aufgabe.wiederholt) {
                    Surface(
                        shape = MaterialTheme.shapes.extraSmall,
                        color = flaecheGefuellt,
                    ) {
                        Text(
                            stringResource(R.string.af_wiederholt),
                            style = MaterialTheme.typography.labelSmall,
                            color = akzentGedaempft,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
                Text(
                    aufgabe.titel,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            }
            // An empty anhang adds no line at all. A non-empty one is cut to a single ellipsised
            // line.
            if (aufgabe.anhang.isNotEmpty()) {
                Text(
                    aufgabe.anhang,
                    style = MaterialTheme.typography.bodySmall,
                    color = gedaempft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (aufgabe.istProzessGeworden) {
            Text(
                prozessText(aufgabe.basisWert, aufgabe.drehWert),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = when {
                    // Colour steps by drehWert: 1.0 or more gets akzentPrimaer, 0.75 up to below
                    // 1.0 gets akzentGedaempft, and anything lower gets gedaempft. For example,
                    // 0.8 is drawn muted-accent.
                    aufgabe.drehWert >= 1f -> akzentPrimaer
                    aufgabe.drehWert >= 0.75f -> akzentGedaempft
                    else -> gedaempft
                },
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // This is a separate tap target from the text column, so ticking a task never opens it.
        // The minimum width of 48dp keeps it touchable even though the icon is smaller.
        Box(
            modifier = Modifier
                .widthIn(min = 48.dp)
                .heightIn(min = 34.dp)
                .clickable(onClick = onAbhaken)
                .semantics { contentDescription = abhaken },
            contentAlignment = Alignment.TopEnd,
        ) {
            // The icon has no description of its own because the surrounding Box already carries
            // the abhaken label. Adding one here would make screen readers announce it twice.
            Icon(
                painter = palettenSymbol("check"),
                contentDescription = null,
                tint = akzentPrimaer,
                modifier = Modifier.padding(top = 8.dp, end = 8.dp),
            )
        }
    }
}
