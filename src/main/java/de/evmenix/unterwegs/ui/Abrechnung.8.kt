/*
 * Renders where settlement amounts come from, out of one JSON object. Its families and transfers
 * lists feed one source card, which is tappable only with a callback, and its absences list feeds
 * a separate card that is always shown.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.unterwegs.R
import org.json.JSONObject

// Shows where the amounts come from (families and transfers), followed by the absences.
@Composable
internal fun Woraus(m: JSONObject, onRueckfrage: ((Bezug) -> Unit)?) {
    val familien = objekte(m.optJSONArray("familien"))
    val umgaenge = objekte(m.optJSONArray("umgaenge"))
    // The heading and source card appear only if at least one of the two lists has entries.
    if (familien.isNotEmpty() || umgaenge.isNotEmpty()) {
        // The tip is appended only when a callback exists, because the rows are tappable only
        // then.
        Ueberschrift(
            stringResource(R.string.ma_woraus) +
                if (onRueckfrage != null) " · " + stringResource(R.string.ma_woraus_tipp) else "",
        )
        AbrKarte { WorausQuellen(familien, umgaenge, onRueckfrage) }
    }
    Ueberschrift(stringResource(R.string.ma_abwesend))
    val abwesenheiten = objekte(m.optJSONArray("abwesenheiten"))
    AbrKarte { WorausAbwesende(abwesenheiten) }
}

/**
 * Turns the optional callback into an optional row handler, so a null callback leaves the rows
 * without a tap action.
 */
@Composable
private fun WorausQuellen(
    familien: List<JSONObject>,
    umgaenge: List<JSONObject>,
    onRueckfrage: ((Bezug) -> Unit)?,
) {
    // Familien und Umgänge in einer Liste; antippbar nur mit Rückfrage, als Bezug mit ihrem Namen.
    worausZeilen(
        familien, umgaenge,
        onRueckfrage?.let { on -> { zeile: JSONObject -> waehleBezug(on, zeile, zeile.optString("name")) } },
    )
}

@Composable
private fun WorausAbwesende(abwesenheiten: List<JSONObject>) {
    if (abwesenheiten.isEmpty()) {
        Text(stringResource(R.string.ma_abwesend_keine), style = MaterialTheme.typography.bodySmall)
    } else {
        // Each absence becomes one line showing its name, reason and from–to span.
        for (a in abwesenheiten) {
            Text(
                a.optString("name") + " — " + a.optString("grund") + " (" +
                    a.optString("von") + " – " + a.optString("bis") + ")",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
