package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.GelesenVon
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinteLeise

@Composable
private fun EmpfaengerEintrag(eltern: List<FamilienPerson>, p: FamilienPerson, personfarbe: Personfarbe) {
    Personenkreis(kuerzel(eltern, p), personfarbe.stark)
}

/** Kreise der Personen in der Leiste. */
@Composable
private fun EmpfaengerKreise(personen: List<FamilienPerson>) {
    Kreise(personen, bordered = false)
}

// --- Empfänger-/Ziel-Auswahl -------------------------------------------------

/** Kreise aller Eltern; blau hinterlegt, wenn das Ziel „zusammen" ist. */
@Composable
private fun EmpfaengerLeisteZusammen(eltern: List<FamilienPerson>, zusammen: Boolean, ziel: String) {
    // The highlight follows the zusammen flag, while the background colour is chosen only by
    // comparing ziel with "zusammen".
    Kreise(eltern, bordered = true, highlighted = zusammen,
        farbe = if (ziel == "zusammen") famBlauHell else karte
    )
}

@Composable
internal fun Trenner() {
    Box(Modifier.fillMaxHeight().width(1.dp).background(rand))
}

/** „Wer an Wen"-Zeile: [Chip] [Kreise vorn] Text [Kreise hinten]; bei rechts rechtsbündig. */
@Composable
internal fun WerAnWen(text: String, rechts: Boolean, chip: String? = null, vorn: List<Marke> = emptyList(), hinten: List<Marke> = emptyList()) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, if (rechts) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (chip != null) Chip(chip)
        vorn.forEach { Personenkreis(it.kuerzel, it.farbe) }
        // With weight(1f, fill = false) the text only takes the width left after chip and circles,
        // so they keep full size and long text wraps to two lines, then ellipsizes.
        Text(text, modifier = Modifier.weight(1f, fill = false), color = tinteLeise, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
        if (hinten.isNotEmpty()) {
            // This local rand shadows the theme's rand, so the ring below uses flaecheGefuellt,
            // not the border colour.
            val rand = flaecheGefuellt
            // Negative spacing makes the trailing circles overlap by 4 dp, and the 1.5 dp ring in
            // the filled-surface colour keeps each circle's edge visible over its neighbour.
            Row(horizontalArrangement = Arrangement.spacedBy((-4).dp), verticalAlignment = Alignment.Top) {
                hinten.forEach { m ->
                    Box(Modifier.border(1.5.dp, rand, CircleShape), contentAlignment = Alignment.TopStart) {
                        Personenkreis(m.kuerzel, m.farbe)
                    }
                }
            }
        }
    }
}

/** Lesestatus je Person, durch „ · " getrennt. */
@Composable
internal fun gelesenZeile(list: List<GelesenVon>): String {
    val gelesenUm = stringResource(R.string.kf_gelesen_um)
    val nochNicht = stringResource(R.string.kf_noch_nicht)
    // Keyed on both strings, the lambda is rebuilt only when those resources change.
    val zeile = remember(gelesenUm, nochNicht) {
        { given: GelesenVon ->
            "${given.kuerzel} ${if (given.erledigt != null) gelesenUm else nochNicht}"
        }
    }
    // An entry counts as read when erledigt is non-null; an empty list yields "".
    return list.joinToString(" · ", transform = zeile)
}
