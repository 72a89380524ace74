/*
 * Composable building blocks for a settlement view that renders values read from org.json objects.
 * StandZeile, Ueberschrift, ZahlZeile and AbrKarte are small row, heading and card pieces.
 * GrossUndZahlen reads a single object with the keys laeuft, gross and zahlen and draws a stack of
 * divider-separated blocks from it. Because the code reads fields through optString and
 * optBoolean, a missing key becomes an empty string or false, so absent data shows as blank text
 * instead of throwing. All colors and the card shape come from the theme package.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.tonAmber
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

/**
 * Eine Zeile im Stand: das Wort in der Farbe seines Tons, dahinter klein ein
 * optionaler Text, der rot wird, wenn fristRot gesetzt ist.
 */
@Composable
internal fun StandZeile(eintrag: JSONObject?, rechts: String?, fristRot: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text is empty both when eintrag is null and when the key is missing, because
        // optString yields an empty string for a missing key. The color comes from standFarbe
        // applied to the "ton" string. Weight 1 makes this text take the free width, which pushes
        // the optional right text to the end edge.
        Text(
            text = eintrag?.optString("wort").orEmpty(),
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = standFarbe(eintrag?.optString("ton").orEmpty()),
        )
        // The right text appears only when rechts is non-null. fristRot only changes its color,
        // from tinteLeise to fehler.
        if (rechts != null) {
            Text(
                text = rechts,
                style = MaterialTheme.typography.bodySmall,
                color = if (fristRot) fehler else tinteLeise,
            )
        }
    }
}

/** Eine kleine, ruhige Überschrift, als Heading für Bedienungshilfen markiert. */
@Composable
internal fun Ueberschrift(text: String) {
    // The heading semantics let accessibility services jump between these titles.
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 4.dp, top = 4.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
        color = tinteLeise,
    )
}

/**
 * Eine Zeile mit einem Wort und seiner Zahl, in der beide mit EINER Stimme
 * gelesen werden.
 */
@Composable
internal fun ZahlZeile(wort: String, wert: String) {
    // mergeDescendants with an empty block turns the row into one accessibility node, so the label
    // and its value are announced together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = wort,
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.bodyMedium,
            color = tinteLeise,
        )
        Text(text = wert, style = MaterialTheme.typography.bodyMedium, color = tinte)
    }
}

/** Eine der ruhigen Abrechnungs-Karten: flach, mit feiner Linie. */
@Composable
internal fun AbrKarte(inhalt: @Composable () -> Unit) {
    // Zero elevation plus a 1 dp kartenlinie border gives the flat look. inhalt is called directly
    // inside the Card's content.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        inhalt()
    }
}

// ─── Große Zahl und Zahlenzeilen ────────────────────────────────────────────────────────────────

/**
 * Die große Stundenzahl (nur solange die Prüfung nicht mehr läuft) und darunter je eine Zeile pro
 * Eintrag aus `zahlen`, farbig nach ihrem Ton.
 */
@Composable
internal fun GrossUndZahlen(m: JSONObject) {
    // optBoolean returns false for a missing key, so the large number shows unless laeuft is true.
    // It also needs a "gross" object; without one, neither the divider nor the block is drawn.
    if (!m.optBoolean("laeuft")) {
        m.optJSONObject("gross")?.let { gross ->
            HorizontalDivider(color = trennlinie)
            Column(
                modifier =
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                        .semantics(mergeDescendants = true) {},
            ) {
                Text(
                    text = gross.optString("wort"),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With bottom alignment, the 6 dp bottom padding lifts the smaller " Std." suffix
                // so it sits near the baseline of the 34 sp number.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = gross.optString("wert"),
                        color = tinte,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 40.sp,
                    )
                    Text(
                        text = " Std.",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = tinteLeise,
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
    // Each object that objekte yields for the zahlen array gets its own divider above it and a
    // merged accessibility block.
    for (zahl in objekte(m.optJSONArray("zahlen"))) {
        HorizontalDivider(color = trennlinie)
        Column(
            modifier =
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                    .semantics(mergeDescendants = true) {},
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = zahl.optString("wort"),
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Column(horizontalAlignment = Alignment.End) {
                    // ton picks the value color: "plus" gives tonBlau.zahl, "minus" gives
                    // tonAmber.zahl, and anything else gives tinte. Any non-empty ton makes the
                    // value bold. For example, ton "x" keeps the tinte color but is still
                    // SemiBold, while an empty ton is tinte and Normal.
                    val ton = zahl.optString("ton")
                    Text(
                        text = zahl.optString("wert"),
                        color =
                            when (ton) {
                                "plus" -> tonBlau.zahl
                                "minus" -> tonAmber.zahl
                                else -> tinte
                            },
                        fontWeight = if (ton.isNotEmpty()) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The small zusatz line sits right-aligned under the value, and only when
                    // optNonBlankString returns a value.
                    zahl.optNonBlankString("zusatz")?.let {
                        Text(
                            text = it,
                            color = tinteLeise,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // satz is placed after the row, so it spans the full block width below the label and
            // the value.
            zahl.optNonBlankString("satz")?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 4.dp),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
