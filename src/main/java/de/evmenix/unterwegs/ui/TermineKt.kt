package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Titel eines Blatts, als Überschrift markiert; darunter, wenn [fachkraft]
 * gesetzt ist, die Zeile „im Kalender von <Name>“.
 */
@Composable
internal fun BlattTitel(titel: String, fachkraft: Fachkraft?, modifier: Modifier = Modifier) {
    // Merging the descendants makes a screen reader announce the title and the calendar line
    // together as one heading.
    Column(
        modifier.semantics(mergeDescendants = true) { heading() },
    ) {
        Text(
            titel,
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
        )
        // Without a Fachkraft, the column holds the title alone.
        if (fachkraft != null) {
            Text(
                stringResource(R.string.wk_im_kalender_von, fachkraft.name),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Misst den Inhalt um zweimal [rand] breiter, als die Vorgaben erlauben, und
 * meldet nur die ursprüngliche Breite zurück: der Inhalt ragt so links und
 * rechts je um [rand] über den eigenen Platz hinaus.
 */
internal fun Modifier.bisZumRand(rand: Dp) = layout { messbar, constraints ->
    val zugabe = (rand * 2f).roundToPx()
    // Both minimum and maximum width grow by the allowance, so fixed-width content still ends up
    // exactly that much wider. For example, rand 16dp at density 2 gives zugabe 64px: with 300px
    // available, the content measures 364px, reports 300px and sits at −32px.
    val stueck = messbar.measure(
        constraints.copy(
            minWidth = constraints.minWidth + zugabe,
            maxWidth = constraints.maxWidth + zugabe,
        ),
    )
    // Um die halbe Zugabe nach links versetzt, damit beide Seiten gleich weit überstehen.
    layout(stueck.width - zugabe, stueck.height) { stueck.place(-zugabe / 2, 0) }
}

/**
 * Each helper only writes the state's value; composables reading that state recompose.
 */
private fun setGeburtstagZeile(state: MutableState<GeburtstagZeile>, zeile: GeburtstagZeile) { state.value = zeile }
private fun setNamen(state: MutableState<Set<String>?>, set: Set<String>?) { state.value = set }
private fun setTerminNeu(state: MutableState<TerminNeu?>, neu: TerminNeu?) { state.value = neu }
private fun setNachtragen(state: MutableState<DokuSeite.Nachtragen?>, nachtragen: DokuSeite.Nachtragen?) { state.value = nachtragen }
internal fun setFocusRequester(state: MutableState<FocusRequester>, requester: FocusRequester) { state.value = requester }
private fun setTerminFeld1(state: MutableState<String>, s: String) { state.value = s }
private fun setTerminFeld2(state: MutableState<String>, s: String) { state.value = s }

/** Fester Wert, den der Termine-Reiter abfragt. */
internal fun reiterLimit() = KALENDER_BLAETTER
