package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.trennlinie
import de.evmenix.unterwegs.ui.theme.umgangKante
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import org.json.JSONObject

// Draws the rows of the list: the entries of the first list are marked as Familienhilfe, those of
// the second as Umgang. Rows are separated by dividers and become tappable when a click handler is given.
@Composable
internal fun worausZeilen(familien: List<JSONObject>, umgaenge: List<JSONObject>, onKontaktClick: ((JSONObject) -> Unit)? = null) {
    // Familienhilfe entries always come first, then Umgang, each in its own order. The flag
    // travels with each object so that i counts across both lists: 2 familien plus 3 umgaenge give
    // indices 0 to 4 and 4 dividers.
    val zeilen = familien.map { it to true } + umgaenge.map { it to false }
    zeilen.forEachIndexed { i, (obj, istFamilienhilfe) ->
        // Trennlinie nur zwischen den Zeilen, nicht vor der ersten.
        if (i > 0) HorizontalDivider(color = trennlinie)
        val name = obj.optString("name")
        // Mit Klick-Handler wird jede Zeile antippbar, sonst bleibt sie rein anzeigend.
        val rowMod = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .then(
                if (onKontaktClick != null) Modifier.clickable(role = Role.Button) {
                    onKontaktClick(obj)
                } else Modifier,
            )
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {}
        // The empty semantics block with mergeDescendants on the row makes accessibility services
        // read the dot, texts and value as one element, matching the single click target.
        Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
            // Farbiger Punkt: Familienhilfe blau, Umgang in der Umgang-Farbe.
            Spacer(
                Modifier.size(9.dp).background(
                    if (istFamilienhilfe) tonBlau.zeichen else umgangKante, CircleShape,
                ),
            )
            // weight(1f) gives the text column all leftover width, which keeps the value and arrow
            // at the right edge.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fill = false lets a long name shrink without pushing the badge out, while a
                    // short name does not stretch.
                    Text(
                        name, color = tinte, style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Markierung für Einträge mit gesetztem „acht_a".
                    if (obj.optBoolean("acht_a")) {
                        // A missing "acht_a" key counts as false, so no badge is shown.
                        Text(
                            stringResource(R.string.ma_acht_a),
                            color = warnen, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.background(warnenGrund, knopfForm)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
                // Art der Zeile plus der Wert aus „unter".
                val art = stringResource(if (istFamilienhilfe) R.string.ma_familienhilfe else R.string.ma_umgang)
                // A missing "unter" leaves only the kind and the separator.
                Text(
                    "$art · ${obj.optString("unter")}",
                    color = tinteLeise, style = MaterialTheme.typography.bodySmall,
                )
            }
            obj.optNonBlankString("wert")?.let {
                Text(it, color = tinte, style = MaterialTheme.typography.bodyMedium)
            }
            // Pfeil zeigt an, dass die Zeile antippbar ist.
            if (onKontaktClick != null) {
                // Same condition as the clickable modifier, so the arrow and tappability never
                // disagree.
                Text("›", color = tinteLeise, fontSize = 20.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
