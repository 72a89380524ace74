/*
 * Builds the Compose UI for choosing whose calendar the appointment list shows. TermineKopf draws
 * the list heading, whose text follows alle and fuer, and for leitung adds a button that reports
 * the current choice and calls onWaehlen. WessenKalenderBlatt is the chooser sheet: it loads the
 * Fachkraft list from the Sitzung once, filters it by a trimmed search text, and reports a pick
 * through onWahl, where null means the own calendar, or through onAlle. The two band composables
 * wrap KalenderBand, a notice with a return button. WahlZeile and Namenskreis draw each chooser
 * row with initials or the group icon, plus a highlight and check mark when selected.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.trennlinie

/**
 * Kopfzeile der Terminliste: Überschrift je nach gezeigtem Kalender, bei [leitung] daneben der
 * Knopf, der die Auswahl öffnet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TermineKopf(
    fuer: Fachkraft?,
    leitung: Boolean,
    titelFokus: FocusRequester,
    knopfFokus: FocusRequester,
    alle: Boolean = false,
    onWaehlen: () -> Unit,
) {
    // End arrangement lets the button wrap to its own line, aligned right, when title and button
    // don't fit side by side; the 4dp vertical spacing only applies between wrapped lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The 48dp minimum height with vertical centering keeps the title level with the button;
        // focusable is needed so titelFokus can actually move focus onto this Text.
        Text(
            text = when {
                // alle is tested first, so alle = true wins even when fuer is also set: alle =
                // true with fuer = X still shows the all heading.
                alle -> stringResource(R.string.wk_alle)
                // A null fuer means the own calendar is shown.
                fuer == null -> stringResource(R.string.termine_kopf)
                else -> stringResource(R.string.wk_kopf_von, fuer.name)
            },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = tinte,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .focusRequester(titelFokus)
                .focusable()
                .semantics { heading() },
        )
        // Only leitung gets the chooser button; otherwise the row holds the title alone.
        if (leitung) {
            // Der Knopf sagt im Zustand, wessen Kalender gerade zu sehen ist.
            val zuSehen = when {
                // Same precedence as the heading, so the button's state description always matches
                // the title.
                alle -> stringResource(R.string.wk_zu_sehen_alle)
                fuer == null -> stringResource(R.string.wk_zu_sehen_meine)
                else -> stringResource(R.string.wk_zu_sehen_von, fuer.name)
            }
            // an is true whenever anything other than the own calendar is shown, i.e. a chosen
            // Fachkraft or the all view.
            Zweitknopf(
                stringResource(R.string.wk_waehlen),
                onWaehlen,
                Modifier.focusRequester(knopfFokus).semantics { stateDescription = zuSehen },
                R.drawable.ic_kachel_users,
                an = fuer != null || alle,
            )
        }
    }
}

/**
 * Inserts the Fachkraft's name into the band text.
 */
@Composable
fun WessenKalenderBand(fuer: Fachkraft, onZurueck: () -> Unit) {
    KalenderBand(stringResource(R.string.wk_band, fuer.name), onZurueck)
}

@Composable
fun AlleImUmgangBand(onZurueck: () -> Unit) {
    // Fixed band text with no name, for the all view.
    KalenderBand(stringResource(R.string.wk_alle_band), onZurueck)
}

/** Hinweisband über der Liste mit Knopf zurück zum eigenen Kalender. */
@Composable
private fun KalenderBand(satz: String, onZurueck: () -> Unit) {
    // The background with knopfForm is applied before the padding, so the colour covers the padded
    // area too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(famBlauHell, knopfForm)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // contentDescription is null because the text next to it already carries the meaning.
            Icon(
                painterResource(R.drawable.ic_kachel_users),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tinte,
            )
            Text(satz, color = tinte, style = MaterialTheme.typography.bodyMedium)
        }
        Zweitknopf(stringResource(R.string.wk_zurueck), onZurueck, Modifier.fillMaxWidth())
    }
}

/** Auswahlblatt: wessen Kalender gezeigt wird – der eigene, alle im Umgang oder eine Fachkraft. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WessenKalenderBlatt(
    sitzung: Sitzung,
    onWahl: (Fachkraft?) -> Unit,
    onDismiss: () -> Unit,
    titel: String = stringResource(R.string.wk_blatt_titel),
    eigener: String = stringResource(R.string.termine_kopf),
    leuchtet: Fachkraft? = sitzung.kalenderFuer,
    alleAnbieten: Boolean = false,
    alleGewaehlt: Boolean = false,
    onAlle: () -> Unit = {},
) {
    // null means not loaded yet; on failure it stays null and ohneNetz becomes true, which is how
    // the list branch below tells loading from error.
    var liste by remember { mutableStateOf<List<Fachkraft>?>(null) }
    var ohneNetz by remember { mutableStateOf(false) }
    var suche by remember { mutableStateOf("") }
    // Keyed on Unit, the load runs once each time the sheet enters composition; there is no retry
    // while it stays open.
    LaunchedEffect(Unit) {
        sitzung.kalenderFachkraefte()
            .onSuccess { liste = it }
            .onFailure { ohneNetz = true }
    }
    val titelFokus = remember { FocusRequester() }
    // runCatching swallows the exception requestFocus throws when the requester is not attached
    // yet, so the sheet still opens, just without moving focus to the heading.
    LaunchedEffect(Unit) { runCatching { titelFokus.requestFocus() } }

    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = grund,
    ) {
        // imePadding keeps the list above the keyboard while typing in the search field.
        Column(
            modifier = Modifier
                .imePadding()
                .onPreviewKeyEvent { event ->
                    // Escape schließt das Blatt.
                    if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                        // Reacting only on KeyUp and returning true consumes the key, so Escape
                        // closes the sheet once and goes no further.
                        onDismiss()
                        true
                    } else {
                        false
                    }
                },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    titel,
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(titelFokus)
                        .focusable()
                        .semantics { heading() },
                )
                // Cancel uses the same onDismiss as Escape and the sheet's own dismiss request, so
                // no choice is reported.
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.abbrechen))
                }
            }
            Suchfeld(
                wert = suche,
                onWert = { suche = it },
                wort = stringResource(R.string.name_suchen),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // Trimming makes " Anna " match like "Anna", and a blank query counts as empty, which
            // shows every row.
            val suchtext = suche.trim()
            // The own row is filtered by its label too. It stays visible while the query is empty
            // or a substring of eigener.
            val meineZeigen = suchtext.isEmpty() || eigener.contains(suchtext, ignoreCase = true)
            // While liste is still null this yields an empty list, but the branches below check
            // liste first, so that case never reaches the row items.
            val gefiltert = (liste ?: emptyList()).filter {
                suchtext.isEmpty() || it.name.contains(suchtext, ignoreCase = true)
            }
            val alleWort = stringResource(R.string.wk_alle)
            // The all row needs both: being offered by the caller and matching the query against
            // its own label.
            val alleZeigen = alleAnbieten && (suchtext.isEmpty() || alleWort.contains(suchtext, ignoreCase = true))

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                if (meineZeigen) {
                    item {
                        // Initials come from meinName; if it is null or blank the own label is
                        // used instead. The row is highlighted only when no Fachkraft is lit and
                        // the all view isn't chosen.
                        WahlZeile(
                            name = eigener,
                            kreis = sitzung.meinName.orEmpty().ifBlank { eigener },
                            gewaehlt = leuchtet == null && !alleGewaehlt,
                            onClick = { onWahl(null) },
                        )
                    }
                }
                if (alleZeigen) {
                    item {
                        WahlZeile(
                            name = alleWort,
                            kreis = alleWort,
                            gewaehlt = alleGewaehlt,
                            zeichen = true,
                            onClick = onAlle,
                        )
                    }
                }
                // Branch order matters: error only while nothing is loaded and the call failed,
                // then loading, then an empty list from the session, then no match for the query.
                // Once liste is set, ohneNetz no longer matters.
                if (liste == null && ohneNetz) {
                    item { Leerzustand(stringResource(R.string.fachkraefte_fehler), null) }
                } else if (liste == null) {
                    item { Leerzustand(stringResource(R.string.fachkraefte_suche_laeuft), null) }
                } else if (liste.orEmpty().isEmpty()) {
                    item { Leerzustand(stringResource(R.string.niemand_im_umgang), null) }
                } else if (gefiltert.isEmpty()) {
                    item {
                        // The polite live region lets screen readers announce the no-match message
                        // as the query changes; own and all rows above can still be visible.
                        Leerzustand(
                            titel = stringResource(R.string.niemand_gefunden, suchtext),
                            modifier = Modifier
                                .padding(16.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                } else {
                    // An empty query always makes meineZeigen true, so in effect the divider
                    // appears exactly when the own or the all row sits above the names.
                    if (suchtext.isEmpty() || meineZeigen || alleZeigen) {
                        item { AbschnittsRand(thema = false) }
                    }
                    // Keying on fk keeps row identity stable while filtering; LazyColumn requires
                    // each fk to be unique. Selection compares fk, not the whole object, and
                    // choosing the all view clears every name highlight.
                    items(gefiltert, key = { it.fk }) { kraft ->
                        WahlZeile(
                            name = kraft.name,
                            kreis = kraft.name,
                            gewaehlt = !alleGewaehlt && leuchtet?.fk == kraft.fk,
                            onClick = { onWahl(kraft) },
                        )
                    }
                }
            }
        }
    }
}

/** Eine Zeile in der Auswahl: Namenskreis links, [name] dazu, rechts ein Haken, wenn diese
 *  Zeile gewählt ist. */
@Composable
internal fun WahlZeile(name: String, kreis: String, gewaehlt: Boolean, zeichen: Boolean = false, onClick: () -> Unit) {
    // Read here because stringResource is composable and can't be called inside the semantics
    // block below.
    val s = stringResource(R.string.wk_wird_gezeigt)
    // Background and clickable come before the padding, so the highlight and the touch area cover
    // the full row; merging descendants makes the circle, name and check read as one selectable
    // button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (gewaehlt) Modifier.background(famBlauHell) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                selected = gewaehlt
                // The state description is set only on the selected row; unselected rows rely on
                // selected = false alone.
                if (gewaehlt) stateDescription = s
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Namenskreis(kreis, zeichen)
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (gewaehlt) famBlauGedrueckt else tinte,
            fontWeight = if (gewaehlt) FontWeight.SemiBold else null,
            style = MaterialTheme.typography.titleMedium,
        )
        // The check mark is decorative; the selected state already reaches accessibility through
        // semantics.
        if (gewaehlt) {
            Icon(
                painterResource(R.drawable.ic_haken),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = famBlauGedrueckt,
            )
        }
    }
}

/** Der Kreis vor einer Zeile: die Anfangsbuchstaben von [kreis], mit [zeichen] das Gruppenzeichen. */
@Composable
private fun Namenskreis(kreis: String, zeichen: Boolean) {
    if (zeichen) {
        Kachelzeichen(tonBlau, R.drawable.ic_kachel_users)
    } else {
        // Initials take the first letter of up to two words, uppercased: "anna maria berg" gives
        // "AM"; empty parts from double spaces are dropped, and an empty kreis gives an empty
        // string.
        Kreis(kreis.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }, 40)
    }
}

/** Trennlinie zwischen Abschnitten der Auswahl, mit [thema] in der Farbe des Rands. */
@Composable
private fun AbschnittsRand(thema: Boolean) {
    // The one call shown passes thema = false, so it draws in trennlinie; true would switch to
    // rand.
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = if (thema) rand else trennlinie)
}
