/*
 * Renders settlement entries held as org.json objects and handles the state changes after a
 * Fachkraft is picked from a dropdown. stundenListe reads each entry's fields directly, draws one
 * clickable row per entry and reports a tap through onSelect with the entry id and the Fachkraft
 * it was given. onFachkraftSelected and closeDropdown only write to MutableState holders owned by
 * the caller, whose UI recomposes from those writes.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

// Draws the list of hour settlements; tapping a row passes its id and the selected Fachkraft.
@Composable
internal fun stundenListe(list: List<JSONObject>, onSelect: (Int, Fachkraft?) -> Unit, fachkraft: Fachkraft?) {
    list.forEachIndexed { i, stunde ->
        if (i > 0) {
            HorizontalDivider(color = trennlinie)
        }
        val stand = stunde.optJSONObject("stand")
        // Keyed on onSelect, stunde and fachkraft so each row keeps one click lambda across
        // recompositions and passes the Fachkraft the list is shown for.
        val onClick = remember(onSelect, stunde, fachkraft) {
            {
                // optInt yields 0 when "id" is missing, so such a row still calls onSelect with 0.
                onSelect(stunde.optInt("id"), fachkraft)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onClick, role = Role.Button)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true, properties = {}),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives this column all width left after the status column and chevron,
            // which keep their natural size.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(stunde.optString("name"), style = MaterialTheme.typography.bodyLarge, color = tinte)
                // The subtitle line appears only when this call returns non-null.
                val unter = stunde.optNonBlankString("unter")
                if (unter != null) {
                    Text(unter, style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Without a "stand" object both the word and the tone fall back to empty strings.
                Text(
                    stand?.optString("wort").orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = standFarbe(stand?.optString("ton").orEmpty()),
                    fontWeight = FontWeight.SemiBold
                )
                Text(stunde.optString("auszahlung"), style = MaterialTheme.typography.bodyMedium, color = tinte)
            }
            Text(
                "›",
                modifier = Modifier.padding(start = 8.dp),
                color = tinteLeise,
                fontSize = 20.sp
            )
        }
    }
}

// Closes the dropdown; a different Fachkraft resets the selected settlement and hides the details.
private fun onFachkraftSelected(
    dropdownOpen: androidx.compose.runtime.MutableState<Boolean>,
    selectedFachkraft: androidx.compose.runtime.MutableState<Fachkraft?>,
    selectedStunde: androidx.compose.runtime.MutableState<JSONObject?>,
    detailsVisible: androidx.compose.runtime.MutableState<Boolean>,
    fachkraft: Fachkraft?
) {
    dropdownOpen.value = false
    // Comparison is by fk, so picking another object with the same fk, or null while null is
    // selected, only closes the dropdown and keeps the current settlement and details.
    if (fachkraft?.fk != selectedFachkraft.value?.fk) {
        selectedFachkraft.value = fachkraft
        selectedStunde.value = null
        detailsVisible.value = false
    }
}

private fun closeDropdown(dropdownOpen: androidx.compose.runtime.MutableState<Boolean>) {
    dropdownOpen.value = false
}
