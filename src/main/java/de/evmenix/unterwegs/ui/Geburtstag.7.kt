package de.evmenix.unterwegs.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Glueckwunsch
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.launch

// ───────────────────────── Die Bühne ─────────────────────────

/** Zeigt die Glückwünsche nacheinander als Karte: danken oder weiterblättern; nach dem letzten schließt [onZu]. */
@Composable
internal fun WunschFolge(
    sitzung: Sitzung,
    liste: List<Glueckwunsch>,
    bewegung: Boolean,
    onZu: () -> Unit,
) {
    // Index des gezeigten Wunsches; eine neue Liste startet von vorn
    var index by remember(liste) { mutableStateOf(0) }
    // kein Wunsch mehr zu zeigen: Folge schließen
    val wunsch = liste.getOrNull(index) ?: run { onZu(); return }

    // Tied to this composable, so a running post is cancelled when the sequence leaves the screen.
    val scope = rememberCoroutineScope()
    // Ids der schon gedankten Wünsche
    var gedankt by remember(liste) { mutableStateOf(liste.filter { it.gedankt }.map { it.id }.toSet()) }
    // läuft gerade ein Danke
    var sendet by remember(wunsch.id) { mutableStateOf(false) }
    // Keyed on the wish id, so an error shown for one wish disappears when the next wish appears.
    var sendeFehler by remember(wunsch.id) { mutableStateOf<String?>(null) }
    // Read here because stringResource can only be called during composition, not inside the
    // coroutine that reports the failure.
    val fehlerText = stringResource(R.string.gb_fehler)

    // neue Wünsche beim Zeigen als gesehen melden
    LaunchedEffect(wunsch.id) {
        // Only wishes still listed as new in the session are reported; a null geburtstage counts
        // as not new.
        if (sitzung.geburtstage?.neu?.any { it.id == wunsch.id } == true) sitzung.geburtstagGesehen(false, listOf(wunsch.id))
    }
    // Without motion both values start at 1, so the card is fully visible at once and the envelope
    // is never drawn.
    val aufklapp   = remember(wunsch.id) { Animatable(if (bewegung) 0f else 1f) }
    val eingeblendet = remember(wunsch.id) { Animatable(if (bewegung) 0f else 1f) }
    LaunchedEffect(wunsch.id) {
        // ohne Bewegung stehen beide schon auf 1; sonst erst den Umschlag aufklappen, dann die Karte einblenden
        if (!bewegung) return@LaunchedEffect
        // animateTo suspends, so the fade starts only after the 1.4 s unfold, 1.8 s in all; a new
        // wish id cancels this and starts over with fresh values.
        aufklapp.animateTo(1f, tween(1_400, easing = LinearEasing))
        eingeblendet.animateTo(1f, tween(400))
    }
    // Zurück schließt die Folge
    BackHandler { onZu() }

    // Konfetti gets 40 particles, every other motif 16.
    if (bewegung) Teilchen(wunsch.motiv, if (wunsch.motiv == "konfetti") 40 else 16)
    // der Umschlag, bis er ganz aufgeklappt ist
    if (bewegung && aufklapp.value < 1f) Umschlag(aufklapp.value)

    val anzeigeName = stringResource(R.string.gb_von, wunsch.name)
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .alpha(eingeblendet.value)
            .background(grund, RoundedCornerShape(18.dp))
            .padding(20.dp)
            .semantics { contentDescription = anzeigeName },
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Kopf: Kürzel-Kreis, wer wünscht, und bei Bedarf die Nachträglich-Pille
        Row(verticalAlignment = Alignment.CenterVertically) {
            Kreis(wunsch.kuerzel, 40)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(wunsch.name, style = MaterialTheme.typography.titleMedium, color = tinte)
                Text(
                    stringResource(R.string.gb_gratuliert_dir),
                    style = MaterialTheme.typography.bodySmall, color = tinteLeise)
            }
            // nachträglicher Wunsch: kleine Pille neben dem Namen
            if (wunsch.nachtraeglich) {
                Text(
                    stringResource(R.string.gb_nachtraeglich_pille),
                    modifier = Modifier
                        .background(flaecheGefuellt, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = tinteLeise,
                )
            }
        }
        // der Wunsch selbst
        Text(wunsch.text, fontSize = 18.sp, lineHeight = 25.sp, color = tinte)
        // Holds the ids flagged in the list plus the ones thanked here; a new list starts again
        // from its own flags.
        if (wunsch.id in gedankt) Bestaetigung(stringResource(R.string.gb_gedankt, wunsch.vorname))
        sendeFehler?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = fehler) }

        // A single wish shows no dots.
        if (liste.size > 1) {
            // nur dekorative Punkte-Reihe, für Vorleser ausgeblendet
            Row(Modifier.fillMaxWidth().clearAndSetSemantics { }, horizontalArrangement = Arrangement.Center) {
                liste.indices.forEach { i ->
                    Box(Modifier.padding(horizontal = 3.dp).size(8.dp).background(
                        if (i == index) famBlau else kartenlinie, CircleShape))
                }
            }
        }

        // Danken (solange noch nicht gedankt) und Weiter stehen gleich breit nebeneinander
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (wunsch.id !in gedankt) {
                StillerKnopf(stringResource(R.string.gb_danke), Modifier.weight(1f)) {
                    // solange ein Danke unterwegs ist, kein zweites
                    if (sendet) return@StillerKnopf
                    sendeFehler = null; sendet = true
                    scope.launch {
                        // The wish is added to gedankt only when the server reports ok;
                        // otherwise the error text shows and the Danke button stays, so another
                        // tap retries.
                        val posted = sitzung.danken(wunsch.id).getOrNull()?.ok == true
                        sendet = false
                        if (posted) gedankt = gedankt + wunsch.id else sendeFehler = fehlerText
                    }
                }
            }
            // On the last wish this closes the sequence instead of moving on.
            Button(onClick = {
                if (index + 1 < liste.size) index += 1 else onZu()
            }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = knopfForm, colors = ButtonDefaults.buttonColors(containerColor = famBlau)) {
                Text(
                    // Nächster / Los / Fertig — ohne Zahl
                    when {
                        // For 3 wishes, index 0 and 1 show Nächster and index 2 shows Fertig; a
                        // single wish shows Los instead.
                        index + 1 < liste.size -> stringResource(R.string.gb_naechster)
                        liste.size == 1        -> stringResource(R.string.gb_los)
                        else                   -> stringResource(R.string.gb_fertig)
                    },
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
