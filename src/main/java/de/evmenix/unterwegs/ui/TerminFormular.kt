package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import java.time.format.DateTimeFormatter

private const val SERVERFEHLER = "\u0000server"

private val PILLE = knopfForm

/** Dienst-Arten: Schlüssel und Anzeigetext. */
internal val DIENSTARTEN: List<Pair<String, Int>> = listOf(
    "buero" to R.string.tz_art_buero,
    "weiterbildung" to R.string.tz_art_weiterbildung,
    "supervision" to R.string.tz_art_supervision,
    "teamsitzung" to R.string.tz_art_teamsitzung
)

/** Außerhalb der Kernzeit: Wochenende oder vor 08.00 / nach 20.00. Bei ungültiger Eingabe false. */
fun ausserhalbKernzeit(tag: String, von: String, bis: String): Boolean {
    // Any parse failure, including one in von or bis, makes the whole check false, even when the
    // day alone would be on a weekend. Empty times are skipped and not parsed.
    return runCatching {
        // ISO numbering runs Monday = 1 to Sunday = 7, so 6 and 7 are Saturday and Sunday.
        val istWochenende = java.time.LocalDate.parse(tag).dayOfWeek.value >= 6
        istWochenende ||
                (von.isNotEmpty() && java.time.LocalTime.parse(von).isBefore(java.time.LocalTime.of(8, 0))) ||
                (bis.isNotEmpty() && java.time.LocalTime.parse(bis).isAfter(java.time.LocalTime.of(20, 0)))
    }.getOrDefault(false)
}

/** von + genau 1 Stunde (z. B. "09:30" → "10:30"). Ein Überlauf über Mitternacht wird auf 23:59
 *  gekappt; bei ungültiger Eingabe leer. */
fun plusStunde(hhmm: String): String = runCatching {
    // plusHours wraps past midnight, so a result earlier than the input means a wrap: "23:30"
    // gives "00:30", which is earlier, so 23:59 is returned instead. toString keeps seconds only
    // when they are non-zero.
    java.time.LocalTime.parse(hhmm).plusHours(1)
        .let { if (it.isBefore(java.time.LocalTime.parse(hhmm))) java.time.LocalTime.of(23, 59) else it }
        .toString()
}.getOrDefault("")

/** Pillen-Knopf zur Anzeige eines Wertes, mit eigener Beschreibung für Screenreader. */
@Composable
internal fun WertKnopf(text: String, ansage: String, onClick: () -> Unit) {
    // Semantik-Lambda nur bei neuer Ansage neu anlegen.
    val semantik: SemanticsPropertyReceiver.() -> Unit = remember(ansage) { { contentDescription = ansage } }
    // The 48 dp minimum height keeps the pill at the usual minimum touch target size.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(PILLE)
            .background(karte)
            .border(1.dp, rand, PILLE)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(properties = semantik)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = MaterialTheme.typography.titleSmall, color = famBlauGedrueckt)
    }
}

/** Tag mit Von und Bis in einer umbrechenden Zeile. */
@Composable
fun WannZeile(
    tag: String, von: String, bis: String,
    onTag: (String) -> Unit, onVon: (String) -> Unit, onBis: (String) -> Unit,
    bisHeute: Boolean = false, frei: Boolean = false,
) {
    val ctx = LocalContext.current
    // A tag that is not an ISO date is shown unchanged instead of failing the row.
    val datum = runCatching {
        java.time.LocalDate.parse(tag).format(DateTimeFormatter.ofPattern("EE, dd.MM.", DEUTSCH))
    }.getOrDefault(tag)
    val dkTag = stringResource(R.string.dk_tag)
    val zVon = stringResource(R.string.dk_von)
    val zBis = stringResource(R.string.dk_bis)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // bisHeute takes precedence over frei, so only one of the three layouts is ever shown.
        if (bisHeute) {
            // Nur Anzeige.
            Text("${datum}, $von", style = MaterialTheme.typography.labelMedium)
        } else if (frei) {
            // Nur Tag und Hinweis, nicht editierbar.
            Text(datum, style = MaterialTheme.typography.labelMedium)
            Text(
                ctx.getString(R.string.wann_frei_hinweis),
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            // The spoken description prefixes the field label, so a screenreader says which value
            // the button edits, not only the value.
            WertKnopf(datum, "$dkTag: $datum") { oeffneDatum(ctx, tag, onTag) }
            WertKnopf(von, "$zVon: $von") { oeffneZeit(ctx, von, onVon) }
            Text("-", style = MaterialTheme.typography.labelMedium)
            WertKnopf(bis, "$zBis: $bis") { oeffneZeit(ctx, bis, onBis) }
        }
    }
}
