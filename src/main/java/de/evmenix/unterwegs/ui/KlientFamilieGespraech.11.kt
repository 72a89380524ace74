package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ElternEintrag
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

@Composable
internal fun ElternBlase(
    eintrag: ElternEintrag,
    eltern: List<FamilienPerson>,
    sendet: Boolean,
    onEntscheiden: (Boolean) -> Unit,
) {
    val kopf = stringResource(R.string.kf_eltern_untereinander)
    val anWen = if (eintrag.fachkraft) stringResource(R.string.kf_an_beide_zusammen, eintrag.von) else stringResource(R.string.kf_an_person, eintrag.von, eintrag.an)

    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        // Marke der Person mit diesem Namen, falls es sie gibt
        fun nach(name: String): Marke? = marken(eltern).getOrNull(eltern.indexOfFirst { it.name == name })

        // An unknown name gives indexOfFirst -1, and getOrNull(-1) returns null instead of
        // throwing, so that person just gets no marker. For specialist entries the header shows no
        // single sender marker and lists every parent's marker as recipients.
        val marke = nach(eintrag.von)
        // Linie direkt ueber der Blase: wer sendet -> an wen
        WerAnWen(anWen, eintrag.fachkraft, kopf, if (eintrag.fachkraft) emptyList() else listOfNotNull(marke), if (eintrag.fachkraft) marken(eltern) else listOfNotNull(nach(eintrag.an)))

        // Decision bubbles span the full row so both buttons fit; other bubbles keep 85% so the
        // free gap shows which side sent them.
        val eintragBreite = if (eintrag.entscheiden) 1f else 0.85f
        // The sharp 4dp corner sits on the top edge facing the side the bubble is aligned to: end
        // for the specialist, start for parents.
        val blasenForm = if (eintrag.fachkraft) RoundedCornerShape(12.dp, 4.dp, 12.dp, 12.dp) else RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp)
        val ausrichtung = if (eintrag.fachkraft) Alignment.CenterEnd else Alignment.CenterStart
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = ausrichtung,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(eintragBreite),
                contentAlignment = ausrichtung,
            ) {
                // Only parent entries get a highlight key ("e" plus the id) and a border, which
                // turns blue while the entry waits. Padding comes last so the text sits inside the
                // background and border.
                Column(
                    modifier = Modifier.then(if (eintrag.entscheiden) Modifier.fillMaxWidth() else Modifier).aufleuchten(if (eintrag.fachkraft) null else "e${eintrag.id}", blasenForm).background(if (eintrag.fachkraft) famBlauHell else karte, blasenForm).then(if (eintrag.fachkraft) Modifier else Modifier.border(1.dp, if (eintrag.stand == "wartet") famBlau else kartenlinie, blasenForm)).then(
                        // Eltern-Nachrichten tragen die Farbe des
                        // Absenders; die Fachkraft bleibt blau.
                        if (!eintrag.fachkraft && marke != null) Modifier.personStreifen(marke.farbe, blasenForm)
                        else Modifier
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (eintrag.text.isNotBlank()) {
                        Text(text = eintrag.text, style = MaterialTheme.typography.bodyLarge, color = tinte)
                    }
                    if (eintrag.datei.isNotBlank()) {
                        Text(stringResource(R.string.kf_datei, eintrag.datei), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }

                    // Any other status value adds no status line. For "nicht_weitergegeben" the
                    // reason is appended only when it is not blank.
                    when (eintrag.stand) {
                        "stopp" -> Text(stringResource(R.string.kf_stopp, eintrag.grund, eintrag.an), style = MaterialTheme.typography.bodySmall, color = fehler)
                        "wartet" -> Text(stringResource(R.string.kf_wartet, eintrag.an), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = famBlauGedrueckt)
                        "nicht_weitergegeben" -> Text(stringResource(R.string.kf_nicht_weitergegeben) + (if (eintrag.grund.isNotBlank()) ": „${eintrag.grund}“" else ""), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }
                    // For parent entries the reason appears only inside the status lines above.
                    if (eintrag.fachkraft && eintrag.grund.isNotBlank()) {
                        Text(stringResource(R.string.kf_ausserhalb, eintrag.grund), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }
                    if (eintrag.kommentar.isNotBlank()) {
                        Text(stringResource(R.string.kf_kommentar_beide, eintrag.kommentar), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }

                    // Uhrzeit; bei Fachkraft-Nachrichten dazu, wer sie
                    // schon gelesen hat.
                    val gelesen = if (eintrag.fachkraft && eintrag.gelesenJe.isNotEmpty()) {
                        gelesenZeile(eintrag.gelesenJe)
                    } else null
                    // Null parts are dropped, so without read receipts the line shows only the
                    // time, with no trailing separator.
                    Text(
                        listOfNotNull(uhrzeit(eintrag.am), gelesen).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = tinteLeise,
                        modifier = Modifier.align(Alignment.End),
                    )

                    // Both buttons are disabled while sending, so a decision cannot be sent twice.
                    if (eintrag.entscheiden) {
                        Column(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Hauptknopf(stringResource(R.string.kf_weitergeben_an, eintrag.an), onClick = { onEntscheiden(true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !sendet)
                            Zweitknopf(stringResource(R.string.kf_nicht_freigeben), onClick = { onEntscheiden(false) }, modifier = Modifier.fillMaxWidth(), enabled = !sendet)
                        }
                    }
                }
            }
        }
    }
}
