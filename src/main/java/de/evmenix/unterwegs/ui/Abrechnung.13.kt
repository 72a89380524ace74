package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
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
        // A null entry or a missing key both end up as an empty string, so standFarbe also
        // receives an empty tone.
        Text(
            text = eintrag?.optString("wort").orEmpty(),
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = standFarbe(eintrag?.optString("ton").orEmpty()),
        )
        // fristRot only matters when a right-hand text exists; without it nothing is drawn there.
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
    // Top alignment keeps the value level with the first line when the word wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 takes all remaining width, pushing the value to the end edge.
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
