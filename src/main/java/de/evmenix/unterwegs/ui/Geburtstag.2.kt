/*
 * Builds the birthday card in Compose. GeburtstageKarte picks which tiles to show, with their
 * button labels and click callbacks. GeburtstagKachel turns the red/quiet flag into a colour tone
 * and hands the content to GeburtstagKachelInhalt. BLAU holds six opaque blue shades.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Geburtstage
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.tonRot
import de.evmenix.unterwegs.ui.theme.tonStill

// ---- Geburtstags-Karte

/**
 * Die Geburtstags-Karte: eine Kachel für die eigenen Glückwünsche (falls vorhanden) und
 * darunter je eine Kachel pro Geburtstag im Team. Bei null oder leeren Daten wird nichts gezeigt.
 */
@Composable
fun GeburtstageKarte(
    geburtstage: Geburtstage?,
    onGratulieren: (GeburtstagZeile) -> Unit,
    onAnsehen: (freiAnsehen: Boolean) -> Unit,
) {
    // Returning before the Column means no layout and no spacing is emitted for missing or empty
    // data.
    if (geburtstage == null || geburtstage.leer) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Kachel für die an mich gerichteten Glückwünsche
        geburtstage.meiner?.let { meiner ->
            val neu = geburtstage.neu
            // The order of the branches matters: the count wins over the single case, so with
            // three new greetings the label is gb_neu_mehr filled with 3. With no new greetings
            // but anzahl above zero, the label is a plain view text. Otherwise the label is null
            // and there is no button.
            val knopfMeiner = when {
                neu.size > 1 -> stringResource(R.string.gb_neu_mehr, neu.size)
                neu.size == 1 && neu[0].nachtraeglich -> stringResource(R.string.gb_neu_nachtraeglich, neu[0].vorname)
                neu.size == 1 -> stringResource(R.string.gb_neu_einer, neu[0].vorname)
                meiner.anzahl > 0 -> stringResource(R.string.gb_ansehen)
                else -> null
            }
            // An empty sender text becomes null so the tile gets no second line. This tile is
            // always red and never marked done.
            GeburtstagKachel(meiner.satz, meiner.von.ifEmpty { null }, rot = true, knopf = knopfMeiner, erledigt = false) {
                // The flag is true only when there are no new greetings.
                onAnsehen(neu.isEmpty())
            }
        }
        geburtstage.team.forEach { z ->
            val rot = !z.gratuliert
            // A colleague already congratulated gets no button; otherwise the label depends on
            // whether the birthday is today or already past.
            val knopf = if (z.gratuliert) null else stringResource(if (z.heute) R.string.gb_gratulieren else R.string.gb_nachtraeglich)
            // The title joins name and sentence with one space, and a click passes the whole row
            // on.
            GeburtstagKachel(z.name + " " + z.satz, null, rot, knopf, z.gratuliert) { onGratulieren(z) }
        }
    }
}

/** Eine kompakte Geburtstags-Kachel: rot = noch nicht gratuliert, sonst stiller Ton.
 *  `knopf` ist die Beschriftung des Knopfs, null = kein Knopf. */
@Composable
private fun GeburtstagKachel(
    titel: String,
    satz: String?,
    rot: Boolean,
    knopf: String?,
    erledigt: Boolean,
    onKnopf: () -> Unit,
) {
    val ton = if (rot) tonRot else tonStill
    // With elevation 0, only the 1.5 dp border in the tone's edge colour sets the card apart.
    Card(modifier = Modifier.fillMaxWidth(), shape = kartenForm, colors = CardDefaults.cardColors(containerColor = ton.flaeche), elevation = CardDefaults.cardElevation(0.dp), border = BorderStroke(1.5.dp, ton.rand)) {
        GeburtstagKachelInhalt(titel, erledigt, satz, rot, knopf, onKnopf, ton)
    }
}

internal val BLAU = listOf(
    Color(0xFF1976D2),
    Color(0xFF2196F3),
    Color(0xFF90CAF9),
    Color(0xFF5597DC),
    Color(0xFF1565C0),
    Color(0xFFBBDEFB),
)
