/*
 * Composable building blocks for appointment forms, plus one JSON lookup. Formularseite splits the
 * screen into a scrolling content column and a fixed bottom area. The bottom button, error row,
 * hint card and heading fill those slots. The family chooser hands its options to Auswahlfeld. The
 * date and time buttons show the current value and open a picker with that value; the chosen text
 * goes back through their callbacks. passenderTermin searches the "passend" array of a server
 * package for the entry of one day and returns its start.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

// Bausteine der Formulare für neue und geänderte Termine und das Nachtragen.

/** Formular: [inhalt] rollt, [unten] (Meldungen und Knopf) bleibt am unteren Rand. */
@Composable
internal fun Formularseite(
    innen: PaddingValues,
    unten: @Composable ColumnScope.() -> Unit,
    inhalt: @Composable ColumnScope.() -> Unit,
) {
    // imePadding sits on the outer column, so the software keyboard pushes up both the scrolling
    // content and the bottom area.
    Column(Modifier.fillMaxSize().padding(innen).imePadding()) {
        // weight(1f) gives the scrolling column only the height left after the bottom column is
        // measured, so the bottom area stays visible however long the content gets. Padding comes
        // after verticalScroll, so it scrolls together with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = inhalt,
        )
        // The bottom area is outside the scroll and has its own background, so it stays fixed
        // while the content scrolls.
        Column(Modifier.fillMaxWidth().background(karte).padding(16.dp), content = unten)
    }
}

/** Der Knopf unten im Formular; während [sendend] gesperrt und mit Rad. */
@Composable
internal fun SchaltflaecheUnten(
    sendend: Boolean,
    bereit: Boolean,
    onClick: () -> Unit,
    inhalt: @Composable RowScope.() -> Unit,
) {
    // The button is enabled only when bereit is true and sendend is false, so a second tap during
    // a send is ignored. heightIn keeps at least a 48 dp touch target.
    Button(
        onClick = onClick,
        enabled = bereit && !sendend,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = knopfForm,
    ) {
        // The spinner goes in the same row before the caller's content, so the label stays visible
        // next to it while sending.
        if (sendend) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
        inhalt()
    }
}

/** Ein Fehler im Formular. */
@Composable
internal fun FehlerZeile(text: String) = Meldung(text, Modifier.padding(bottom = 10.dp))

/** Ein Hinweis mit Zeichen in [farbe] auf heller Fläche. */
@Composable
internal fun HinweisKarte(zeichen: ImageVector, farbe: Color, text: String, modifier: Modifier = Modifier) {
    // The background takes the knopfForm shape. Padding is applied after the background, so the
    // padded area is filled too.
    Row(
        modifier.fillMaxWidth().background(flaecheGefuellt, knopfForm).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the text next to it carries the meaning for screen
        // readers.
        Icon(zeichen, contentDescription = null, tint = farbe)
        Text(text, color = tinte, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Überschrift eines Formularteils. */
@Composable
internal fun Texttitel(text: String) =
    Text(text, Modifier.semantics { heading() }, color = tinte, style = MaterialTheme.typography.titleSmall)

/** Die Wahl der Familie (mit ihren Kindern darunter); mit [eigene] ist keine gewählt. */
@Composable
internal fun KindFeld(familien: List<Familie>, familie: String, eigene: Boolean, onWahl: (String) -> Unit) {
    // When eigene is true, an empty value is passed, so no family shows as chosen. Options are
    // id-to-name pairs. The second map holds only families whose kinder text is not blank, keyed
    // by id.
    Auswahlfeld(
        stringResource(R.string.tz_familie),
        if (eigene) "" else familie,
        familien.map { it.id to it.name },
        familien.filter { it.kinder.isNotBlank() }.associate { it.id to it.kinder },
        stringResource(R.string.tz_familie_waehlen),
        onWahl,
    )
}

/** Der Tag als Knopf; er öffnet den Datums-Dialog. */
@Composable
internal fun KarteDatum(datum: String, onDatum: (String) -> Unit) {
    val kontext = LocalContext.current
    // Only an ISO date such as yyyy-MM-dd parses. It is then shown as full weekday, day, month and
    // year in the DEUTSCH locale. Any other text, including an empty string, is shown unchanged.
    val anzeige = runCatching {
        LocalDate.parse(datum).format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", DEUTSCH))
    }.getOrDefault(datum)
    // The word is put in front of the shown date in the second argument to WertKnopf.
    val wort = stringResource(R.string.dk_tag)
    Box(Modifier.padding(bottom = 12.dp)) {
        // The dialog receives the raw datum string, not the formatted display text.
        WertKnopf(anzeige, "$wort: $anzeige") { oeffneDatum(kontext, datum, onDatum) }
    }
}

/** Eine Uhrzeit als Knopf; er öffnet den Uhrzeit-Dialog. */
@Composable
internal fun KarteZeit(zeit: String, modifier: Modifier = Modifier, onZeit: (String) -> Unit) {
    val kontext = LocalContext.current
    Box(modifier) {
        // The time string is shown as it is and passed unchanged to the time dialog as the start
        // value.
        WertKnopf(zeit, zeit) { oeffneZeit(kontext, zeit, onZeit) }
    }
}

/** Der Beginn des passenden Termins der Auswahl ([paket], Liste „passend“) am Tag [datum]. */
internal fun passenderTermin(paket: JSONObject?, datum: String): String? =
    objekte(paket?.optJSONArray("passend")).firstOrNull { it.optString("tag") == datum }
        ?.optString("von")?.ifEmpty { null }
