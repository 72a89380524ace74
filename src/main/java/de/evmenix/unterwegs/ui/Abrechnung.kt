/*
 * Defines the text codes for billing states and absence kinds, maps each code to a theme colour,
 * and draws the header of the billing view for the leading role. The header reads the `leitung`
 * flag from the JSON data and draws nothing without it. Otherwise it lays out title and chooser
 * through abrechnungKopfInhalt in a wrapping row and hands it a remembered flag that, once true,
 * shows a notice below the row. When a specific worker is selected, a tinted band names them and
 * offers a button back to the user's own view.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.artFortbildung
import de.evmenix.unterwegs.ui.theme.artKindKrank
import de.evmenix.unterwegs.ui.theme.artKrankheit
import de.evmenix.unterwegs.ui.theme.artSonderurlaub
import de.evmenix.unterwegs.ui.theme.artSonstiges
import de.evmenix.unterwegs.ui.theme.artUrlaub
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import org.json.JSONObject

/** Abrechnungs-Stand. */
const val STAND_WARTET = "wartet"
const val STAND_FEST = "fest"
const val STAND_FRAGE = "frage"

/**
 * A missing key and a JSON null both give null; isNull is checked first so a JSON null is not read
 * as text, and a value of only spaces such as "  " also gives null.
 */
internal fun JSONObject.optNonBlankString(name: String): String? {
    if (isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() }
}

/** Farbe eines Standes. */
internal fun standFarbe(ton: String) = when (ton) {
    // Any code outside the three states falls through to tinteLeise instead of failing.
    STAND_WARTET -> warnen
    STAND_FEST -> erledigt
    STAND_FRAGE -> fehler
    else -> tinteLeise
}

/** Die Abrechnungs-Arten. */
const val ART_URLAUB = "urlaub"
const val ART_KINDKRANK = "kindkrank"
const val ART_KRANKHEIT = "krankheit"
const val ART_SONDERURLAUB = "sonderurlaub"
const val ART_FORTBILDUNG = "fortbildung"

/** Farbe je Art. */
internal fun artFarbe(art: String) = when (art) {
    // Matching is exact and case-sensitive, so "Urlaub" gets artSonstiges, not artUrlaub.
    ART_URLAUB -> artUrlaub
    ART_KINDKRANK -> artKindKrank
    ART_KRANKHEIT -> artKrankheit
    ART_SONDERURLAUB -> artSonderurlaub
    ART_FORTBILDUNG -> artFortbildung
    else -> artSonstiges
}

/** Kopf der Abrechnungs-Ansicht; nur für die Leitung sichtbar. */
@Composable
internal fun AbrechnungKopf(
    d: JSONObject?, fuer: Fachkraft?,
    titel: String?, titelVon: @Composable (String) -> String,
    band: @Composable (String) -> String,
    onWaehlen: () -> Unit, onZurueck: () -> Unit
) {
    // optBoolean gives false for an absent key, so data without `leitung` renders nothing, and the
    // notice flag below is only created once the header is shown.
    if (d == null || !d.optBoolean("leitung")) return
    // Set when the choice is locked (fremd_aus); it stays true while the composable stays in the
    // composition.
    val meldungZustand = remember { mutableStateOf(false) }
    val meldung by meldungZustand
    // The label names the selected worker, or falls back to the user's own-view text when none is
    // selected.
    val wkBeschriftung = fuer?.let { stringResource(R.string.ma_zu_sehen_von, it.name) }
        ?: stringResource(R.string.ma_zu_sehen_meine)
    // Die Knöpfe dürfen in eine zweite Reihe umbrechen.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Titel und Knopf; ist die Auswahl gesperrt, erscheint stattdessen die Meldung.
        abrechnungKopfInhalt(fuer, titel ?: "", d, onWaehlen, wkBeschriftung, titelVon, meldungZustand)
    }
    // Drawn below the button row, not inside it, so the notice does not wrap with the buttons.
    if (meldung) Meldung(stringResource(R.string.ma_br_aus))
    // The band only appears for a selected worker; inside it `fuer` is known to be non-null.
    if (fuer != null) Column(
        Modifier.fillMaxWidth().background(famBlauHell, knopfForm).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has no content description because the text beside it carries the meaning.
            Icon(
                painterResource(R.drawable.ic_kachel_users), null,
                Modifier.size(20.dp), tint = tinte
            )
            Text(band(fuer.name), color = tinte, style = MaterialTheme.typography.bodyMedium)
        }
        // Spans the band's full width and only calls onZurueck; clearing the selection is left to
        // the caller.
        Zweitknopf(stringResource(R.string.ma_zu_meiner), onZurueck, Modifier.fillMaxWidth())
    }
}
