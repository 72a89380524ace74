package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.daten.ChatTermin
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.PersonTuerkis
import de.evmenix.unterwegs.ui.theme.PersonTuerkisHell
import de.evmenix.unterwegs.ui.theme.PersonViolett
import de.evmenix.unterwegs.ui.theme.PersonViolettHell
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Familienfarbe einer Person. Die ersten beiden Personen der Liste bekommen
 * je eine kräftige Farbe, alle Weiteren neutral.
 */
fun personFarbe(eltern: List<FamilienPerson>, person: Int): Personfarbe =
    when (eltern.indexOfFirst { it.person == person }) {
        0 -> Personfarbe(PersonTuerkis, PersonTuerkisHell)
        1 -> Personfarbe(PersonViolett, PersonViolettHell)
        else -> Personfarbe(tinteLeise, flaecheGefuellt)
    }

/**
 * Kürzel einer einzelnen Person: der Anfangsbuchstabe, bei gleichem Anfang
 * die ersten zwei Buchstaben des Vornamens.
 */
fun kuerzel(eltern: List<FamilienPerson>, p: FamilienPerson): String {
    val vorname = p.vorname.trim()
    val anfangsBuchstabe = vorname.take(1)
    // The count includes p itself, so more than one match means another parent shares the initial,
    // compared case-insensitively. For example, "Maria" and "Mehmet" become "Ma" and "Me", while
    // "Anna" and "Ben" stay "A" and "B".
    val keinEindeutigerAnfang = eltern.count {
        it.vorname.trim().take(1).equals(anfangsBuchstabe, ignoreCase = true)
    } > 1
    if (keinEindeutigerAnfang) {
        val k = vorname.take(2)
        // Only the first letter is uppercased. A blank first name yields an empty string, because
        // take(2) on an empty string is empty.
        return if (k.isEmpty()) k else k.first().uppercase() + k.drop(1)
    }
    return anfangsBuchstabe.uppercase()
}

/** Marken aller Eltern, in der Reihenfolge der Liste. */
internal fun marken(eltern: List<FamilienPerson>): List<Marke> = eltern.map { p ->
    Marke(kuerzel(eltern, p), personFarbe(eltern, p.person).stark)
}

/** Marke einer Person: null, wenn die Person nicht unter den Eltern ist. */
internal fun markeVon(eltern: List<FamilienPerson>, person: Int): Marke? {
    // Unlike personFarbe, this returns null for an unknown person instead of a neutral mark.
    val p = eltern.firstOrNull { it.person == person } ?: return null
    return Marke(kuerzel(eltern, p), personFarbe(eltern, p.person).stark)
}

/**
 * Personenstreifen an der linken Kante: 3dp breit, volle Höhe, in der Farbe
 * der Person, über den Inhalt gezeichnet.
 */
fun Modifier.personStreifen(farbe: Color, form: Shape): Modifier =
    this.clip(form).drawWithContent {
        // The content is drawn first so the stripe lies on top of it. The earlier clip makes the
        // stripe follow the rounded corners.
        drawContent()
        // The 3dp width is converted to pixels with the current density.
        drawRect(farbe, size = Size(3.dp.toPx(), size.height))
    }

/**
 * Termin-Kachel: tippbare Kachel mit optionalem Kurztext und fettem Titel.
 * Farben kommen aus dem Termin, sonst aus festen Rückfallwerten.
 */
@Composable
internal fun TerminKachel(termin: ChatTermin, ansage: String, onTipp: () -> Unit) {
    val bg = hexFarbe(termin.bg, Color(0xFFE3F2FD))
    val rand = hexFarbe(termin.rand, Color(0xFFBBDEFB))
    val fg = hexFarbe(termin.fg, Color(0xFF274690))
    val akzent = hexFarbe(termin.aktiv, Color(0xFF1976D2))
    val form = RoundedCornerShape(9.dp)
    // Kein Ripple: beim Drücken wird der Rand dicker und nimmt die Akzentfarbe an.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The 48dp minimum keeps the tile a usable touch target, even with a single short line.
    Column(
        Modifier
            .fillMaxWidth().heightIn(min = 48.dp)
            .clip(form).background(bg, form)
            .border(if (pressed) 2.dp else 1.dp, if (pressed) akzent else rand, form)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onTipp)
            // Ein einziger vorlesbarer Text mit Schalter-Rolle statt einzelner Fetzen.
            .clearAndSetSemantics { contentDescription = ansage; role = Role.Button }
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // When kurz is blank the row is left out, and the title is centred on its own.
        if (termin.kurz.isNotBlank()) {
            Text(termin.kurz, style = MaterialTheme.typography.labelMedium, color = fg,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A blank wort falls back to zeile, so the title line is always present.
        Text(termin.wort.takeUnless { it.isBlank() } ?: termin.zeile,
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = fg, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
    }
}
