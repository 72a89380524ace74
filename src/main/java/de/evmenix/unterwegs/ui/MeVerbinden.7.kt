package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ModEintrag
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen

// Eingabe auf 500 Zeichen begrenzen.
private fun textKuerzen(state: MutableState<String>, neu: String) {
    // Longer input is cut to its first 500 chars rather than rejected, so pasted text silently
    // loses its tail.
    state.value = neu.take(500)
}

// Eine Nachricht im Verlauf; zurückgehaltene erscheinen nur als Hinweiszeile.
@Composable
private fun Blase(e: ModEintrag) {
    if (e.zurueckgehalten) {
        Text(
            wann(e.am) + " \u00b7 " + stringResource(R.string.mod_zurueckgehalten, e.wer),
            color = warnen,
            style = MaterialTheme.typography.bodySmall
        )
        // A held-back message shows only time and sender, never its text or file name.
        return
    }
    // Own messages are inset 40dp from the start and others 40dp from the end. Only others get a
    // highlight key ("m" + id). The outer padding sits outside the background, and the 10dp inside
    // the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = if (e.ich) 40.dp else 0.dp, end = if (e.ich) 0.dp else 40.dp)
            .aufleuchten(if (e.ich) null else "m" + e.id, kartenForm)
            .background(if (e.ich) famBlauHell else karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(e.wer, color = tinteLeise, style = MaterialTheme.typography.labelMedium)
        Text(
            e.text + if (e.datei.isNotBlank()) " (Datei: " + e.datei + ")" else "",
            color = tinte,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(wann(e.am) + " Uhr", color = tinteLeise, style = MaterialTheme.typography.bodySmall)
    }
}
