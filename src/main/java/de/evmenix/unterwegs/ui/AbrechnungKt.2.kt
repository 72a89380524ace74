/*
 * Renders one month's sheet in Compose from org.json objects: a padded header column with name,
 * status line, optional texts and then the totals, a divided list of line entries, and a clickable
 * card for another kind of reference. All three read fields with opt* lookups, so missing keys
 * produce empty or skipped text instead of exceptions.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

// Header block of a month: name as heading, status line with due date, optional notes, then totals.
@Composable
internal fun MonatBlatt(entry: JSONObject) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // optString gives an empty string for a missing "name", so the heading slot is still
        // emitted, just blank.
        Text(
            entry.optString("name"),
            color = tinte,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        // "frist" is looked up twice; when it is absent the due-date text is null and the flag is
        // false, because the safe call yields null and null == true fails. With abgelaufen true,
        // the flag becomes true.
        StandZeile(
            entry.optJSONObject("stand"),
            entry.optJSONObject("frist")?.let { frist ->
                stringResource(
                    R.string.ma_frist,
                    frist.optString("am"),
                    frist.optString("rest"),
                )
            },
            entry.optJSONObject("frist")?.optBoolean("abgelaufen") == true,
        )
        // Each of the three optional texts is drawn only when optNonBlankString returns non-null,
        // so their order here is their on-screen order.
        entry.optNonBlankString("fassung")?.let {
            Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        }
        entry.optNonBlankString("vermerk")?.let {
            Text(it, color = erledigt, style = MaterialTheme.typography.bodyMedium)
        }
        entry.optNonBlankString("grund")?.let {
            Text(it, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Called after the Column rather than inside it, so the totals sit outside the 14 dp padding
    // and the 4 dp spacing.
    GrossUndZahlen(entry)
}

// One block per entry, separated by dividers; open entries are highlighted.
@Composable
private fun MonatBlattZeilen(zeilen: List<JSONObject>) {
    // A divider goes before every row except the first, so three rows get two dividers and an
    // empty list draws nothing.
    zeilen.forEachIndexed { index, zeile ->
        if (index > 0) HorizontalDivider(color = trennlinie)
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // optString("stand") is never null, so it always leads; stand "offen", blank bezug and
            // am "12.03." give "offen · 12.03.".
            Text(
                listOfNotNull(
                    zeile.optString("stand"),
                    zeile.optNonBlankString("bezug"),
                    zeile.optNonBlankString("am"),
                ).joinToString(" · "),
                color = if (zeile.optString("stand") == "offen") {
                    fehler
                } else {
                    tinteLeise
                },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                zeile.optString("text"),
                color = tinte,
                style = MaterialTheme.typography.bodyMedium,
            )
            zeile.optNonBlankString("antwort")?.let {
                Text(
                    stringResource(R.string.ma_antwort, it),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The whole card is the click target; each click calls on with a new Bezug built from the fixed
 * arguments "sonstiges", 0 and an empty string.
 */
@Composable
private fun MonatBlattSonstiges(on: (Bezug) -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth(), onClick = { on(Bezug("sonstiges", 0, "")) }) {
        Text(
            stringResource(R.string.ma_sonstiges),
            color = tinte,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(14.dp),
        )
    }
}
