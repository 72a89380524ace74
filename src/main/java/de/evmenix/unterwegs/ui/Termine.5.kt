package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Termin
import java.time.LocalDate
import java.time.LocalTime

// ─── Rückrufe der Tagesansicht ────────────────────────────────────────

/** Termin-Rückruf ohne Wirkung. */
internal fun terminOhneWirkung(termin: Termin) = Unit

/** Öffnet die Detailansicht eines Termins. */
internal fun terminZeigen(oeffnen: (TerminZeigen) -> Unit, termin: Termin) {
    oeffnen(TerminZeigen(termin))
}

/** Nachtragen einer gewählten Spanne an einem festen Tag und Stand. */
internal fun <S> spanneNachtragen(
    tag: LocalDate, stand: S, nachtragenAb: (String, String, LocalDate, S) -> Unit,
    von: String, bis: String,
) {
    nachtragenAb(von, bis, tag, stand)
}

/** Gewählte Spanne: liegt ihr Beginn bei nachtragbarem Tag schon vor der
 *  aktuellen Uhrzeit (HH:mm), wird nachgetragen, sonst öffnet das Eintragen-Blatt. */
internal fun <S> spanneGewaehlt(
    nachtragbar: Boolean, tag: LocalDate, stand: S, fachkraft: Fachkraft?,
    neuTermin: (TerminNeu) -> Unit, nachtragenAb: (String, String, LocalDate, S) -> Unit,
    von: String, bis: String,
) {
    // Compares "HH:mm" strings lexicographically, which matches time order only if von is
    // zero-padded (e.g. "09:30" < "14:05"). take(5) cuts LocalTime's seconds off. A start equal to
    // the current minute is not earlier, so the sheet opens.
    if (nachtragbar && von < LocalTime.now().toString().take(5)) {
        nachtragenAb(von, bis, tag, stand)
        return
    }
    // Without a Fachkraft the sheet gets fk 0.
    neuTermin(TerminNeu(tag.toString(), von, bis, fachkraft?.fk ?: 0))
}

/** Beschriftung des Anlegen-Knopfs. */
@Composable
private fun KnopfText(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge)
}

/** Anlegen-Knopf: nachtragbar → Nachtragen ohne Spanne, sonst leeres Eintragen-Blatt für den Tag. */
private fun neuAmTag(
    nachtragbar: Boolean, tag: LocalDate, fachkraft: Fachkraft?,
    neuTermin: MutableState<TerminNeu?>, nachtragenAb: (String, String) -> Unit,
) {
    if (nachtragbar) {
        // Empty von and bis mean no span was chosen.
        nachtragenAb("", "")
    } else {
        neuTermin.value = TerminNeu(tag.toString(), "", fk = fachkraft?.fk ?: 0)
    }
}

/** Bedienhilfen-Beschreibung des Anlegen-Knopfs. */
private fun SemanticsPropertyReceiver.knopfBeschreibung(text: String) {
    contentDescription = text
}

// ─── Blätter ──────────────────────────────────────────────────────────

/** Geburtstags-Blatt geschlossen; eine mitgegebene Meldung geht an die Sitzung. */
private fun geburtstagGeschlossen(sitzung: Sitzung, geburtstag: MutableState<GeburtstagZeile?>, meldung: String?) {
    geburtstag.value = null
    // Without a message, the session's existing calendar message stays unchanged.
    if (meldung != null) {
        sitzung.kalenderMeldung = meldung
    }
}

/** Schließt das Eintragen-Blatt. */
private fun terminNeuSchliessen(neuTermin: MutableState<TerminNeu?>) {
    neuTermin.value = null
}

/** Inhalt des Eintragen-Blatts: Kopfzeile mit Titel und Schließen, darunter das Formular. */
@Composable
internal fun TerminDialog(
    sitzung: Sitzung, neu: TerminNeu, fachkraft: Fachkraft?, onZu: () -> Unit,
) {
    Column(
        Modifier.onPreviewKeyEvent { ev ->
            // Esc schließt das Blatt
            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
                onZu()
                true
            } else {
                false
            }
        }
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the free width, so the close button stays at the end.
            BlattTitel(stringResource(R.string.kal_eintragen), fachkraft, Modifier.weight(1f))
            // 48dp minimum height keeps the close button a usable touch target.
            TextButton(onClick = { onZu() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.schliessen))
            }
        }
        // The trailing lambda closes the sheet.
        TerminNeuSeite(sitzung, neu, PaddingValues(0.dp)) { onZu() }
    }
}

/** Schließt das Nachtragen-Blatt. */
private fun nachtragenSchliessen(nachtragen: MutableState<DokuSeite.Nachtragen?>) {
    nachtragen.value = null
}
