/*
 * Renders the birthday overlay: a dimmed full-screen box that shows either a greeting card or a
 * sequence of wishes, depending on which session data is present. GeburtstagFensterInhalt chooses
 * the branch, and GrussKarte draws the card. The card's button marks the caller-owned abgeschickt
 * state as sent and then launches geburtstagFensterVerzoegerung in the caller's scope. Closing
 * always goes through schliesseFenster, which clears sitzung.glueckwunschFenster.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Glueckwunsch
import de.evmenix.unterwegs.daten.Gruss
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.Schleier
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the card when only gruss is set, shows WunschFolge whenever glueckwuensche is non-null
 * (even if gruss is also set), and shows just the veil when both are null.
 */
@Composable
internal fun GeburtstagFensterInhalt(
    gruss: Gruss?,
    sitzung: Sitzung,
    glueckwuensche: List<Glueckwunsch>?,
    bewegung: Boolean,
    scope: CoroutineScope,
    abgeschickt: MutableState<Boolean>,
) {
    // The preview key handler runs before any child sees the event, so the card and the wish
    // sequence never receive Back or Escape.
    Box(
        Modifier
            .fillMaxSize()
            .background(Schleier)
            .onPreviewKeyEvent { event ->
                // Zurück/Escape schließt das Fenster nur, wenn kein Gruß ansteht
                if (event.key != Key.Back && event.key != Key.Escape) return@onPreviewKeyEvent false
                // Closing only on KeyUp makes a single press close once, because its KeyDown is
                // consumed without action.
                if (event.type == KeyEventType.KeyUp && gruss == null) schliesseFenster(sitzung)
                // Back and Escape are consumed in every case, so while a greeting is pending the
                // key does nothing at all.
                true
            },
        contentAlignment = Alignment.Center,
    ) {
        if (glueckwuensche == null && gruss != null) {
            // The particle layer is only added when bewegung is true.
            if (bewegung) Teilchen("konfetti", 36)
            // The sent flag is set before the send is launched, so the button is disabled before
            // the coroutine runs.
            GrussKarte(
                datum = gruss.datumText,
                vorname = gruss.vorname,
                mehr = gruss.wartend > 0,
                aus = grussAbgeschickt(abgeschickt),
                onKnopf = { setGrussAbgeschickt(abgeschickt, true) ; scope.launch { geburtstagFensterVerzoegerung(bewegung, sitzung) } },
            )
        } else if (glueckwuensche != null) {
            // The wish sequence closes the same way the back key does, by clearing the session
            // field.
            WunschFolge(sitzung, glueckwuensche, bewegung, onZu = { schliesseFenster(sitzung) })
        }
    }
}

/** Die Gruß-Karte mit Datum, Titel, Satz und Knopf. */
@Composable
private fun GrussKarte(
    datum: String,
    vorname: String,
    mehr: Boolean,
    aus: Boolean,
    onKnopf: () -> Unit,
) {
    // The same resolved title serves as the accessibility pane title and the visible heading.
    val titel = stringResource(R.string.gb_gruss_titel, vorname)
    // Padding comes before the width cap, and the background comes after it. For example, on a
    // 360dp screen the card is 360 − 2·16 = 328dp wide, which is under the 420dp cap. The inner
    // 20dp/24dp padding then sits inside the rounded background.
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(grund, RoundedCornerShape(18.dp))
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .semantics { paneTitle = titel },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Kuchen(aus)
        Text(datum, style = MaterialTheme.typography.bodySmall, color = tinteLeise)
        Text(titel, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge, color = tinte, textAlign = TextAlign.Center)
        Text(stringResource(R.string.gb_gruss_satz), style = MaterialTheme.typography.bodyLarge, color = tinteLeise, textAlign = TextAlign.Center)
        Spacer(Modifier.size(8.dp))
        // The label depends on mehr (gruss.wartend > 0), but a click always calls the same
        // onKnopf.
        Button(
            onClick = onKnopf,
            enabled = !aus, // Doppeltipp kann nichts doppelt starten
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = knopfForm,
            colors = ButtonDefaults.buttonColors(containerColor = famBlau),
        ) { Text(stringResource(if (mehr) R.string.gb_ansehen else R.string.gb_schliessen)) }
    }
}

/** Schließt das Glückwunsch-Fenster. */
internal fun schliesseFenster(sitzung: Sitzung) {
    // This is the single close action used both by the key handler and by WunschFolge.
    sitzung.glueckwunschFenster = null
}

/** Ob der Gruß schon abgeschickt ist: dann sind die Kerzen aus und der Knopf ruht. */
private fun grussAbgeschickt(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing to the MutableState makes readers recompose, so GrussKarte receives aus = true and
 * disables its button.
 */
private fun setGrussAbgeschickt(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}
