/*
 * Lays out the hours billing card from a JSONObject read by key. The name and state line share one
 * padded, spaced column, and the totals, a divider and the rate line follow it in the caller's
 * layout.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

/*
 * Content of the hours billing card: name as heading, current state, totals and the rate line.
 */
@Composable
internal fun StundenabrechnungInhalt(obj: JSONObject) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The heading semantics let accessibility services treat the name as this card's heading.
        Text(obj.optString("name"),
            modifier = Modifier.semantics { heading() },
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            color = tinte)
        // optJSONObject returns null when "stand" is absent, so StandZeile can receive a null
        // state.
        StandZeile(obj.optJSONObject("stand"), obj.optNonBlankString("heute"), false)
    }
    // This call is outside the Column, so it gets neither the 14 dp padding nor the 4 dp spacing.
    GrossUndZahlen(obj)
    HorizontalDivider(color = trennlinie)
    Text(obj.optString("satz"),
        modifier = Modifier.padding(14.dp),
        style = MaterialTheme.typography.bodySmall,
        color = tinteLeise)
}

// Inverts the given flag.
private fun umschalten(state: MutableState<Boolean>) {
    // Writing the state causes Compose to recompose whatever reads it.
    state.value = !state.value
}
