/*
 * Builds the header content of a flow row: a title that takes the free width, followed by a
 * secondary button for choosing a Fachkraft. The title and the button's on state both follow
 * whether fuer is set. A click either raises meldungZustand or passes on to onWaehlen, depending
 * on the "fremd_aus" flag in d.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.tinte
import org.json.JSONObject

/**
 * The caller owns meldungZustand and must show the explanation whenever this sets it to true.
 */
@Composable
internal fun FlowRowScope.abrechnungKopfInhalt(
    fuer: Fachkraft?,
    titel: String,
    d: JSONObject,
    onWaehlen: () -> Unit,
    wkBeschriftung: String,
    titelVon: @Composable (String) -> String,
    meldungZustand: MutableState<Boolean>,
) {
    // With no Fachkraft chosen the title shows titel. The 48dp minimum height with vertical centering
    // keeps short titles level with the button, and heading() lets screen readers jump to this
    // row.
    Text(
        text = fuer?.let { titelVon(it.name) } ?: titel,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .semantics { heading() },
        color = tinte,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )

    val wkWaehlen = stringResource(R.string.wk_waehlen)
    // Wenn die Auswahl gesperrt ist, wird stattdessen die Erklärung eingeblendet
    val wkBearbeitenCallback = remember(d, onWaehlen) {
        {
            // optBoolean yields false for a missing or non-boolean "fremd_aus", so such data still
            // opens the selection. The flag is read at click time, not when the callback is
            // remembered.
            if (d.optBoolean("fremd_aus")) {
                meldungZustand.value = true
            } else {
                onWaehlen()
            }
        }
    }
    // The button shows as on only while a Fachkraft is chosen, and screen readers announce
    // wkBeschriftung as its state.
    Zweitknopf(
        wkWaehlen,
        wkBearbeitenCallback,
        Modifier.semantics { stateDescription = wkBeschriftung },
        R.drawable.ic_kachel_users,
        an = fuer != null,
    )
}
