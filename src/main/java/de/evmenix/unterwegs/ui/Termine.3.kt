/*
 * Builds the scrollable content of the appointments tab's pull-to-refresh box: notices, an
 * optional birthday card, workplace entries, the calendar header and a horizontally paged day
 * view. Plain values passed in decide which parts appear. MutableState holders and callbacks carry
 * user actions back to the caller. Day changes from the month row, the week strip and the
 * accessibility actions all go through tagesAnwenden, starting from d.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Tag

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inhalt der Pull-to-Refresh-Box im Termine-Reiter: Hinweise, Geburtstagskarte,
 * Arbeitsplatz-Einträge, Kalenderkopf, Tages-Pager und Abstand am Ende.
 */
@Composable
fun BoxScope.pullToRefreshContent(
    pullScrollState: ScrollState, sitzung: Sitzung, fachkraft: Fachkraft?,
    gesehenHaupt: Boolean, scope: CoroutineScope,
    aktuAnwenden: (LocalDate) -> Unit,
    monatOffen: Boolean,
    monatFokus: FocusRequester, mondFokus: FocusRequester,
    d: LocalDate, t: LocalDate,
    tagesAnwenden: (LocalDate) -> Unit, tagesPager: PagerState,
    bannerDa: Boolean, reserveSichtbar: Boolean,
    aktGeburtstag: MutableState<GeburtstagZeile?>,
    kalMondOffen: MutableState<Boolean>, aufMeinenHauptfokus: MutableState<FocusRequester>,
    unterrichtHeute: Tag?,
    sofortlaufLaeuft: Boolean, zwischenauswahlLaeuft: Boolean,
    bruecken: TermineReiterStand,
    endProbeOffen: MutableState<Boolean>, endeEintraege: MutableState<List<Endprobe>?>
) {
    // Scrolling uses the caller's pullScrollState. Arrangement.spacedBy puts 10 dp only between
    // children that are actually emitted, so skipped conditional items leave no empty gap.
    Column(
        Modifier.fillMaxSize().verticalScroll(pullScrollState).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Aktualisierungshinweis(sitzung)
        sitzung.kalenderMeldung?.let { Bestaetigung(it) }
        // Shown only when fachkraft is null, the opposite condition of WessenKalenderBand below,
        // so at most one of the two appears.
        if (fachkraft == null) {
            // When da is true, onAktGesehen starts glueckwunschAbgleich in scope. Otherwise it
            // sets glueckwunschFenster straight to geburtstage?.neu, which becomes null when
            // geburtstage is null.
            GeburtstageKarte(
                sitzung.geburtstage,
                onFest = { aktGeburtstag.value = it },
                onAktGesehen = { da ->
                    if (da) scope.launch { glueckwunschAbgleich(sitzung) }
                    else sitzung.glueckwunschFenster = sitzung.geburtstage?.neu
                },
            )
        }
        ArbeitsplatzEintraege(sitzung.kacheln, sitzung.anfragen, sitzung.standortTeilen, aktuAnwenden)
        // The trailing lambda only sets kalMondOffen to true; nothing in this composable sets it
        // back to false.
        TermineKopf(fachkraft, gesehenHaupt, monatFokus, mondFokus, monatOffen) { kalMondOffen.value = true }
        if (fachkraft != null) {
            WessenKalenderBand(fachkraft) {
                // This call and the one in AlleImUmgangBand pass identical arguments, with null as
                // the last one.
                kalenderWechseln(sitzung, monatFokus, aufMeinenHauptfokus, null)
            }
        }
        if (monatOffen) AlleImUmgangBand { kalenderWechseln(sitzung, monatFokus, aufMeinenHauptfokus, null) }
        Monatszeile(d, t, tagesAnwenden)
        Wochenleiste(d, t, tagesAnwenden)
        // Barrierefreie Aktionen: einen Tag zurück oder vor, ohne zu wischen.
        val aktTage = stringResource(R.string.kal_tag_zurueck)
        val voriger = stringResource(R.string.kal_tag_vor)
        // The action labelled kal_tag_zurueck calls tagesAnwenden with d minus one day, and
        // kal_tag_vor with d plus one day. From the first of a month, the first action lands on
        // the last day of the previous month, since LocalDate rolls over. Both lambdas return
        // true, so the action is reported as handled.
        HorizontalPager(
            state = tagesPager,
            modifier = Modifier.bisZumRand(16.dp).semantics {
                customActions = listOf(
                    CustomAccessibilityAction(aktTage) { tagesAnwenden(d.minusDays(1)); true },
                    CustomAccessibilityAction(voriger) { tagesAnwenden(d.plusDays(1)); true },
                )
            },
            // Nur die benachbarten Seiten werden vorbereitet.
            beyondViewportPageCount = 1,
            verticalAlignment = Alignment.Top,
            key = { it },
        ) { seite -> pagerInhalt(seite, t, fachkraft, monatOffen, sitzung, d, unterrichtHeute, sofortlaufLaeuft, zwischenauswahlLaeuft, aktuAnwenden, bruecken, endProbeOffen, endeEintraege) }
        // Abstand am Ende, solange Banner oder Reserve eingeblendet sind.
        if (bannerDa || reserveSichtbar) Spacer(Modifier.height(72.dp))
    }
}
