package de.evmenix.unterwegs.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
 * Kopf des Termine-Reiters: Überschrift mit der Wahl des Kalenders ([leitung]), das Band zurück
 * zum eigenen Kalender, Monats- und Wochenleiste und die Datumszeile als Blätterer der Tage
 * ([state]); ein Blatt lädt seinen Tag vor, wenn er fehlt.
 */
@Composable
internal fun KalenderKopf(
    state: PagerState,
    scope: CoroutineScope,
    gewaehlt: LocalDate,
    heute: LocalDate,
    sitzung: Sitzung,
    onDatum: (LocalDate) -> Unit,
    fremd: Fachkraft?,
    alle: Boolean,
    leitung: Boolean,
    fokus: FocusRequester,
    onWessen: () -> Unit,
) {
    val knopfFokus = remember { FocusRequester() }
    // Zurück im eigenen Kalender steht der Fokus wieder auf der Überschrift.
    val zurueckFokus = remember { mutableStateOf(fokus) }
    val zumEigenen = {
        kalenderWechseln(sitzung, fokus, zurueckFokus, null)
        runCatching { zurueckFokus.value.requestFocus() }
        Unit
    }
    Column(
        Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TermineKopf(fremd, leitung, fokus, knopfFokus, alle, onWessen)
        fremd?.let { WessenKalenderBand(it, zumEigenen) }
        if (alle) AlleImUmgangBand(zumEigenen)
        Monatszeile(gewaehlt, heute, onDatum)
        Wochenleiste(gewaehlt, heute, onDatum)
        // Barrierefreie Aktionen: einen Tag zurück oder vor, ohne zu wischen.
        val zurueck = stringResource(R.string.kal_tag_zurueck)
        val vor = stringResource(R.string.kal_tag_vor)
        HorizontalPager(
            state = state,
            modifier = Modifier.semantics {
                customActions = listOf(
                    CustomAccessibilityAction(zurueck) { scope.launch { state.animateScrollToPage(state.currentPage - 1) }; true },
                    CustomAccessibilityAction(vor) { scope.launch { state.animateScrollToPage(state.currentPage + 1) }; true },
                )
            },
            beyondViewportPageCount = 1,
            verticalAlignment = Alignment.Top,
            key = { it },
        ) { seite ->
            val d = tagVon(seite)
            LaunchedEffect(d, sitzung.kalenderSicht) {
                tagVorladenWennFehlt(sitzung.vorratTag(d.toString(), sitzung.kalenderSicht) == null, d, gewaehlt, sitzung)
            }
            Datumszeile(d, heute)
        }
    }
}

/**
 * Was unter dem Kopf rollt: Hinweis auf eine neue Fassung, die Meldung des Kalenders, im eigenen
 * Kalender die Geburtstage, die Kacheln des Arbeitsplatzes und der gewählte Tag ([tag]) mit
 * seinen Terminblöcken, aus denen neue Termine ([onNeu]) oder Nachträge ([onNachtragen]) entstehen.
 */
@Composable
internal fun TagesBloecke(
    scroll: ScrollState,
    sitzung: Sitzung,
    tag: Tag?,
    stand: Stand,
    hatSpf: Boolean,
    hatUmg: Boolean,
    onWahl: (Unterseite) -> Unit,
    fokus: FocusRequester,
    onGeburtstag: (GeburtstagZeile) -> Unit,
    onNeu: (TerminNeu) -> Unit,
    onNachtragen: (DokuSeite.Nachtragen) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val heute = LocalDate.now()
    val gewaehlt = runCatching { LocalDate.parse(sitzung.kalenderTag) }.getOrDefault(heute)
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).focusRequester(fokus).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Aktualisierungshinweis(sitzung)
            sitzung.kalenderMeldung?.let { Bestaetigung(it) }
            // Die Geburtstage nur im eigenen Kalender.
            if (sitzung.kalenderFuer == null && !sitzung.kalenderAlle) {
                GeburtstageKarte(sitzung.geburtstage, onGeburtstag) { frei ->
                    if (frei) scope.launch { glueckwuenscheLaden(sitzung) }
                    else sitzung.glueckwunschFenster = sitzung.geburtstage?.neu
                }
            }
            ArbeitsplatzEintraege(sitzung.kacheln, sitzung.anfragen, sitzung.standortTeilen, onWahl)
        }
        SeiteTag(
            blattVon(gewaehlt), heute, sitzung.kalenderFuer, sitzung.kalenderAlle, sitzung, gewaehlt, tag,
            hatSpf, hatUmg, onWahl, onNeu, onNachtragen,
        )
        // Abstand am Ende, solange der große Knopf eingeblendet ist.
        if (stand.eintragen || stand.nachtragen) Spacer(Modifier.height(72.dp))
    }
}
