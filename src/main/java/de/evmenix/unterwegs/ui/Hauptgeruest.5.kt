/*
 * Holds the small handlers that the main scaffold uses to change its state, plus the bottom tab
 * bar. Each handler writes one or two MutableState values through read and write helpers. The
 * subpage list works as a stack: entries are appended at the end, and sending or going back clears
 * the whole list. The doc page list is changed only by swapping its last entry. The tab bar walks
 * Reiter entries in declaration order, and an entry's position is the index it compares with
 * gewaehlt and passes to onWahl.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Teamliste
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

private fun addUnterseite(list: MutableState<List<Unterseite>>, it: Unterseite) {
    // Builds a new list instead of mutating the old one, so the state write is seen as a change.
    // The added subpage becomes the last, topmost entry.
    writeUnterseiten(list, readUnterseiten(list) + it)
}

private fun onFirstTextChange(text: MutableState<String>, it: String) {
    writeText(text, it)
}

private fun onCloseChange(text: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    writeOnClose(text, function)
}

private fun onSecondTextChange(text1: MutableState<String>, it: String) {
    writeText(text1, it)
}

private fun onThirdTextChange(text2: MutableState<String>, it: String) {
    writeText(text2, it)
}

private fun onGespraechSelected(
    gespraech: MutableState<Gespraech>,
    gespraechVom: MutableState<Boolean>,
    it: Gespraech,
) {
    writeGespraech(gespraech, it)
    // Selecting a conversation sets gespraechVom to false. onTeamlisteSelected sets it to true, so
    // the flag tells which of the two selections came last.
    writeFlagA(gespraechVom, false)
}

private fun onWeiterDokuSeite(dokuSeiten: MutableState<List<DokuSeite>>, weiter: DokuSeite) {
    // Replaces the current last page rather than pushing, so the depth stays the same. For
    // example, [A, B] becomes [A, C]. On an empty list, dropLast returns empty and the result is
    // [weiter].
    writeDokuSeiten(dokuSeiten, readDokuSeiten(dokuSeiten).dropLast(1) + weiter)
}

private fun onSatzSubmit(
    onSatz: (String) -> Unit,
    dokuSeiten: MutableState<List<DokuSeite>>,
    pendingText: MutableState<String?>,
    seite: DokuSeite?,
    satz: String,
) {
    // When a follow-up page exists, the sentence is not handed to onSatz. Instead the last page is
    // swapped and the pending text is reset to null. Only a null seite forwards satz to onSatz.
    if (seite != null) {
        writeDokuSeiten(dokuSeiten, readDokuSeiten(dokuSeiten).dropLast(1) + seite)
        writePendingText(pendingText, null)
    } else {
        onSatz(satz)
    }
}

private fun onAbwesendMelden(unterseiten: MutableState<List<Unterseite>>) {
    writeUnterseiten(unterseiten, readUnterseiten(unterseiten) + Unterseite.AbwesendMelden)
}

private fun onMonatsabrechnung(
    unterseiten: MutableState<List<Unterseite>>,
    month: Int,
    fachkraft: Fachkraft?,
) {
    // Month and Fachkraft are stored in the pushed subpage as given; no range or null check
    // happens here.
    writeUnterseiten(unterseiten, readUnterseiten(unterseiten) + Unterseite.Monatsabrechnung(month, fachkraft))
}

private fun onJugendamtKontakt(
    unterseiten: MutableState<List<Unterseite>>,
    id: Int,
    name: String,
) {
    writeUnterseiten(unterseiten, readUnterseiten(unterseiten) + Unterseite.JugendamtKontakt(id, name))
}

private fun onSendeGespraech2(unterseiten: MutableState<List<Unterseite>>) {
    // Empties the whole subpage stack rather than popping one entry, which returns straight to the
    // base screen.
    writeUnterseiten(unterseiten, emptyList())
}

private fun onZurueck2(unterseiten: MutableState<List<Unterseite>>) {
    writeUnterseiten(unterseiten, emptyList())
}

private fun zurueck3(unterseiten: MutableState<List<Unterseite>>) {
    writeUnterseiten(unterseiten, emptyList())
}

private fun onFlagChange(flagB: MutableState<Boolean>, it: Boolean) {
    writeFlagB(flagB, it)
}

private fun onFamilieSelected(familie: MutableState<Familie>, it: Familie) {
    writeFamilie(familie, it)
}

private fun onIndexChange(index: MutableIntState, i: Int) {
    writeIndex(index, i)
}

private fun onTeamlisteSelected(
    teamliste: MutableState<Teamliste?>,
    gespraechVom: MutableState<Boolean>,
    it: Teamliste?,
) {
    writeTeamliste(teamliste, it)
    writeFlagA(gespraechVom, true)
}

private fun onKlientGespraechSelected(
    klientGespraech: MutableState<KlientGespraech>,
    text: MutableState<String>,
    it: KlientGespraech,
) {
    writeKlientGespraech(klientGespraech, it)
    // Clearing the text makes sure input typed for the previous client conversation does not carry
    // over.
    writeText(text, "")
}

private fun onGespraechChosen(gespraech: MutableState<Gespraech>, it: Gespraech) {
    writeGespraech(gespraech, it)
}

// Schiebt die Ebene um den noch fehlenden Anteil ihrer Breite nach rechts.
private fun applyOffset(progress: State<Float>, damping: GraphicsLayerScope) {
    // With a width of 400 px, progress 0 gives 400 (fully off to the right), 0.5 gives 200, and 1
    // gives 0 (in place).
    damping.translationX = damping.size.width * (1f - readProgress(progress))
}

private fun dismissFlagC(flagC: MutableState<Boolean>) {
    // Only ever resets flagC to false; nothing here sets it back to true.
    writeFlagC(flagC, false)
}

/**
 * Untere Reiterleiste: je Reiter ein Knopf mit Symbol und Beschriftung. Der Nachrichten-Reiter
 * nennt ungelesene Nachrichten in seiner Beschreibung fuer Screenreader.
 */
@Composable
internal fun Reiterleiste(gewaehlt: Int, ungelesen: Int, onWahl: (Int) -> Unit) {
    Column {
        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        NavigationBar(
            containerColor = karte,
            tonalElevation = 0.dp,
        ) {
            // If gewaehlt matches no entry's position, no tab is shown as selected.
            Reiter.entries.forEachIndexed { index, reiter ->
                val hatVerlauf = reiter == Reiter.Nachrichten
                // Only the Nachrichten tab with at least one unread message gets a description.
                // Every other case yields null.
                val badgeDescription = if (hatVerlauf && ungelesen > 0) {
                    anzahl(ungelesen, "neue Nachricht", "neue Nachrichten")
                } else null
                NavigationBarItem(
                    selected = index == gewaehlt,
                    onClick = { reiterWahl(onWahl, index) },
                    icon = {
                        reiterIcon(hatVerlauf, reiter, ungelesen)
                    },
                    modifier = badgeDescription?.let {
                        // The semantics modifier is attached only when a description exists;
                        // otherwise the item gets the plain Modifier.
                        Modifier.semantics { applySemanticsTitle(it, this) }
                    } ?: Modifier,
                    label = {
                        reiterLabel(reiter)
                    },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = famBlauGedrueckt,
                        selectedTextColor = famBlauGedrueckt,
                        indicatorColor = famBlauHell,
                        unselectedIconColor = tinteLeise,
                        unselectedTextColor = tinteLeise,
                    ),
                )
            }
        }
    }
}
