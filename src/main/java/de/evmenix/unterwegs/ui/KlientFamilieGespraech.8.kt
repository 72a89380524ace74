package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Segmentleiste zur Wahl des Empfaengers: je ein Feld pro Elternteil, dazu "einzeln" und
 * "zusammen". Das Feld "zusammen" kann gesperrt angezeigt werden.
 */
@Composable
private fun EmpfaengerLeiste(
    eltern: List<FamilienPerson>,
    an: String,
    gesperrtZusammen: Boolean,
    onWahl: (String) -> Unit,
) {
    // Die Leiste ist eine RadioButton-Gruppe.
    val wer = stringResource(R.string.kf_wer_gruppe)
    val geht = stringResource(R.string.kf_geht_nicht)
    // Gesamtzahl der Felder: je Elternteil eines, dazu "einzeln" und "zusammen".
    val anzahl = eltern.size + 2
    // IntrinsicSize.Min together with fillMaxHeight in each field gives every field the height of
    // the tallest one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(knopfForm)
            .background(karte)
            .border(1.dp, rand, knopfForm)
            .semantics { contentDescription = wer }
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // Laufende Position des naechsten Feldes in der Leiste.
        var zaehler = 0
        // "einzeln" and "zusammen" share this colour pair.
        val einzelnFarbe = Personfarbe(famBlau, famBlauHell)

        @Composable
        fun EmpfaengerFeld(
            wert: String,
            wort: String,
            farbe: Personfarbe,
            gesperrt: Boolean = false,
            kreise: @Composable () -> Unit,
        ) {
            // Indices follow call order, so anzahl must equal the number of EmpfaengerFeld calls
            // below. With two parents anzahl is 4: index 0 rounds its start corners, index 3 its
            // end corners, and indices 1 and 2 stay square.
            val index = zaehler
            // zaehler is a plain local, not remembered, so it restarts at 0 on every recomposition
            // of the Row content.
            zaehler = index + 1
            // Selection is plain string equality, so an must use the same keys as wert: "p" plus
            // the person id, "einzeln" or "zusammen".
            val ausgewaehlt = an == wert
            // Die Ecken runden sich am Rand der Leiste, innen bleiben sie gerade.
            val shape = RoundedCornerShape(
                topStart = if (index == 0) 10.dp else 0.dp,
                bottomStart = if (index == 0) 10.dp else 0.dp,
                topEnd = if (index == anzahl - 1) 10.dp else 0.dp,
                bottomEnd = if (index == anzahl - 1) 10.dp else 0.dp,
            )
            // The highlight is applied before padding, so it covers the whole field including its
            // padding.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 48.dp)
                    .then(
                        if (ausgewaehlt) Modifier
                            .background(farbe.hell, shape)
                            .border(2.dp, farbe.stark, shape)
                        else Modifier,
                    )
                    .selectable(
                        selected = ausgewaehlt,
                        role = Role.RadioButton,
                        onClick = { onWahl(wert) },
                    )
                    .then(if (gesperrt) Modifier.semantics { stateDescription = geht } else Modifier)
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                kreise()
                Text(
                    wort,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (ausgewaehlt) FontWeight.Medium else FontWeight.Normal,
                    color = if (gesperrt) tinteLeise else tinte,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }

        eltern.forEachIndexed { i, person ->
            if (i > 0) Trenner()
            val farbe = personFarbe(eltern, person.person)
            EmpfaengerFeld(
                wert = "p${person.person}",
                wort = person.vorname,
                farbe = farbe,
            ) {
                personInhalt(eltern, person, farbe)
            }
        }
        // Dividers go only between fields, never before the first parent.
        Trenner()
        EmpfaengerFeld(
            wert = "einzeln",
            wort = stringResource(R.string.kf_beide_einzeln),
            farbe = einzelnFarbe,
        ) {
            einzelnInhalt(eltern)
        }
        Trenner()
        EmpfaengerFeld(
            wert = "zusammen",
            wort = stringResource(R.string.kf_beide_zusammen),
            farbe = einzelnFarbe,
            gesperrt = gesperrtZusammen,
        ) {
            zusammenInhalt(eltern, gesperrtZusammen, an)
        }
    }
}
