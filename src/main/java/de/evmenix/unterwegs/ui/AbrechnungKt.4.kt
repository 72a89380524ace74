/*
 * Renders the hours statement screen from a JSONObject: a header, then an error message, a loading
 * text, an empty state or the full statement. The full statement shows the current period with a
 * breakdown the user can show or hide, then a list of past months. The caller owns all state: it
 * passes the data, the message and the woraus flag. Taps only invoke the lambdas, so the caller
 * must change its state for the screen to update.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.tinteLeise
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import org.json.JSONObject

@Composable
internal fun stundenabrechnungInhalt(
    abrechnung: JSONObject?,
    meldung: String?,
    fachkraft: Fachkraft?,
    woraus: Boolean,
    monatOeffnen: (Int, Fachkraft?) -> Unit,
    kalenderAuf: () -> Unit,
    zurueck: () -> Unit,
    worausUm: () -> Unit
) {
    // The whole column scrolls as one, so the month list inside it is measured in full rather than
    // lazily.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is drawn in every branch, including while abrechnung is null, so the calendar
        // and back actions stay reachable during loading or after an error.
        AbrechnungKopf(
            d = abrechnung,
            fuer = fachkraft,
            titel = stringResource(R.string.ma_stunden),
            titelVon = { stringResource(R.string.ma_stunden_von, it) },
            band = { stringResource(R.string.ma_band_stunden, it) },
            onWaehlen = kalenderAuf,
            onZurueck = zurueck
        )
        // The null checks must come first, because the later branches read from abrechnung without
        // a null check. Once data exists, meldung is ignored.
        when {
            abrechnung == null && meldung != null -> Meldung(meldung)
            abrechnung == null -> Text(
                text = stringResource(R.string.ma_laedt), style = MaterialTheme.typography.bodyMedium,
                color = tinteLeise
            )
            // optBoolean gives false when the key is missing or not a boolean, so data without the
            // flag falls through to the normal view.
            abrechnung.optBoolean("ohne_fachkraft") -> Leerzustand(stringResource(R.string.ma_ohne_fachkraft))
            else -> {
                Ueberschrift(stringResource(R.string.ma_aktuell))
                // optJSONObject gives null when "laufend" is missing or is not an object, which
                // leads to the empty state.
                val laufend = abrechnung.optJSONObject("laufend")
                if (laufend == null) Leerzustand(stringResource(R.string.ma_kein_fls)) else {
                    AbrKarte { StundenabrechnungInhalt(laufend) }
                    // Link that shows or hides the breakdown below
                    Text(
                        text = stringResource(if (woraus) R.string.ma_woraus_zu else R.string.ma_woraus_link),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button) { worausUm() }
                            .wrapContentHeight(Alignment.CenterVertically),
                        color = famBlauGedrueckt, textDecoration = TextDecoration.Underline,
                        textAlign = TextAlign.Center
                    )
                    // The breakdown appears only while woraus is true. worausUm has to flip that
                    // flag in the caller.
                    if (woraus) Woraus(laufend, null)
                }

                Ueberschrift(stringResource(R.string.ma_vergangen))
                val monate = objekte(abrechnung.optJSONArray("monate"))
                if (monate.isEmpty()) Leerzustand(stringResource(R.string.ma_vergangen_leer)) else {
                    // monatOeffnen and fachkraft are passed on so that a tapped month opens for
                    // the same Fachkraft.
                    AbrKarte { stundenListe(monate, monatOeffnen, fachkraft) }
                }
                abrechnung.optNonBlankString("altbestand_bis")?.let {
                    Text(
                        text = stringResource(R.string.ma_altbestand, it),
                        style = MaterialTheme.typography.bodySmall, color = tinteLeise,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }

                // Arrangement.spacedBy adds 12 dp before this 8 dp spacer, and the column's
                // vertical padding adds 8 dp. That leaves 28 dp below the last item at the end of
                // the scroll.
                Spacer(Modifier.size(8.dp))
            }
        }
    }
}
