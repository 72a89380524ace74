/*
 * Renders a list of absence entries in Compose from JSON objects and hands a chosen reference back
 * through a callback. waehleBezug reads art and bezug_id from a JSONObject, wraps them with a text
 * in a Bezug and passes it to onWahl. WorausAbwesenheiten shows a placeholder when the list is
 * empty, otherwise one row per entry, separated by dividers.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

// Meldet den gewaehlten Eintrag als Bezug aus Art, Bezugsnummer und Text
internal fun waehleBezug(onWahl: (Bezug) -> Unit, obj: JSONObject, text: String?) {
    // optString yields an empty string and optInt yields 0 when the key is missing; text must not
    // be null, because !! throws a NullPointerException.
    onWahl(Bezug(obj.optString("art"), obj.optInt("bezug_id"), text!!))
}

// Liste der Abwesenheiten: Farbpunkt nach Art, Wort und Zeitraum, rechts die Tage
@Composable
private fun WorausAbwesenheiten(abwesenheiten: List<JSONObject>) {
    // Set false after the first row, so dividers appear only between rows: three entries give two
    // dividers.
    var erste = true
    // On an empty list only this placeholder appears, since forEach then draws nothing.
    if (abwesenheiten.isEmpty()) Text(stringResource(R.string.ma_abwesend_leer),
        color = tinteLeise, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(14.dp))
    abwesenheiten.forEach { eintrag ->
        if (!erste) HorizontalDivider(color = trennlinie)
        erste = false
        // mergeDescendants lets accessibility services read dot, word, period and days as one
        // item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically) {
            // The dot's colour comes from artFarbe for the entry's art, which is an empty string
            // when art is missing.
            Spacer(Modifier.size(9.dp).background(artFarbe(eintrag.optString("art")), CircleShape))
            // weight(1f) gives the text column all remaining width, pushing the days text to the
            // right edge.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(eintrag.optString("wort"), color = tinte,
                    style = MaterialTheme.typography.bodyLarge)
                Text(eintrag.optString("zeitraum"), color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall)
            }
            Text(eintrag.optString("tage"), color = tinte,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
