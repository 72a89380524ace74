/*
 * Builds the appointments tab, whose state lives mostly in the shared Sitzung: the selected day
 * comes from its calendar day and falls back to today when that cannot be parsed. Effects reload
 * the day plan every five minutes and retry loads for other days or calendars, while tagAm and
 * standAm derive the shown day and the flags that drive the action button. Local state variables
 * decide which bottom sheet is open, and closing a sheet hands focus back to a button through
 * fokusAnfrage. A small helper also formats ISO timestamps as clock times.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.grund
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.absoluteValue

private val DE: Locale = Locale.GERMANY

/**
 * A null or unparsable input makes parse throw, and runCatching turns that into an empty string;
 * the time is shown in the timestamp's own offset, so one at 09:05+02:00 gives "09:05" whatever
 * the device zone.
 */
internal fun uhrzeit(iso: String?): String =
    runCatching { OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("HH:mm", DE)) }.getOrDefault("")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermineReiter(
    sitzung: Sitzung,
    innen: PaddingValues,
    onWahl: (Unterseite) -> Unit,
    onDoku: (DokuSeite) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Read again on every recomposition, so istHeute is always compared against the current date.
    val heute = LocalDate.now()
    val lebensZyklus = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner registers again. observeLifecycle
    // receives this effect scope and must return its onDispose result.
    DisposableEffect(lebensZyklus) {
        observeLifecycle(lebensZyklus, sitzung, this)
    }
    // Ein nicht lesbarer Kalendertag fällt auf heute zurück.
    val gewaehlt = runCatching { LocalDate.parse(sitzung.kalenderTag) }.getOrDefault(heute)
    val istHeute = gewaehlt == heute
    // Keyed on sitzung, so the callback keeps the same identity across recompositions and changes
    // only with a new session.
    val onDatum = remember(sitzung) {
        { datum: LocalDate -> onKalenderTag(sitzung, datum) }
    }
    var geburtstag by remember { mutableStateOf<GeburtstagZeile?>(null) }
    // With a Unit key the loop runs while the tab is composed and is cancelled at delay when it
    // leaves; erster is true only on the first pass.
    LaunchedEffect(Unit) {
        // Alle fünf Minuten Tag, Abwesenheiten und Kacheln neu laden.
        var erster = true
        while (true) {
            sitzung.kalenderTagAuffrischen()
            sitzung.tagLaden()
            sitzung.abwesenheitenLaden()
            sitzung.kachelnLaden()
            // When a calendar view is set, the selected day is loaded as well, on top of today's
            // load just above.
            sitzung.kalenderSicht?.let { sitzung.tagLaden(sitzung.kalenderTag) }
            sitzung.aktualisierungPruefen(erster)
            erster = false
            delay(300_000)
        }
    }
    val fremd = sitzung.kalenderFuer
    val alle = sitzung.kalenderAlle
    // Anderer Tag oder fremder Kalender: Tagesplan laden und bei Fehler
    // bis zu dreimal im Abstand von 10 s nachladen.
    LaunchedEffect(gewaehlt, fremd, alle) {
        // Today in the user's own calendar is already kept fresh by the five-minute loop, so
        // nothing extra is loaded.
        if (istHeute && fremd == null && !alle) return@LaunchedEffect
        sitzung.tagLaden(gewaehlt.toString())
        // At most one load plus three reloads, about 30 s in all; a change of day or calendar
        // restarts the effect and cancels pending retries.
        repeat(3) {
            if (sitzung.andererTagFehler == null) return@LaunchedEffect
            delay(10_000)
            sitzung.tagLaden(gewaehlt.toString())
        }
    }
    val tag = tagAm(heute, fremd, alle, sitzung, gewaehlt)
    val scroll = rememberScrollState()
    var bereiche by remember { mutableStateOf<Set<String>?>(null) }
    // Management view also applies whenever a foreign calendar or all calendars are shown.
    val leitung = sitzung.tag?.leitung == true || fremd != null || alle
    LaunchedEffect(leitung, fremd) {
        // Cleared first, so hatUmg and hatSpf are false until the new list arrives; on failure it
        // stays null.
        bereiche = null
        (if (fremd != null) sitzung.familienVon(fremd.fk) else sitzung.familien(leitung))
            .onSuccess { liste -> bereiche = liste.familien.map { it.bereichKurz }.toSet() }
    }
    val hatUmg = bereiche?.contains("umg") == true
    val hatSpf = bereiche?.contains("spf") == true
    // stand bundles the flags for closed blocks and for the add and catch-up actions used below.
    val stand = standAm(heute, fremd, tag, sitzung, hatSpf, hatUmg, gewaehlt, tag)
    val fhZu = stand.fhZu
    val umgangZu = stand.umgangZu
    val nachtragen = stand.nachtragen
    val eintragen = stand.eintragen
    var neu by remember { mutableStateOf<TerminNeu?>(null) }
    var nachtragenWahl by remember { mutableStateOf<DokuSeite.Nachtragen?>(null) }
    var wessenBlatt by remember { mutableStateOf(false) }
    val hauptknopfFokus = remember { FocusRequester() }
    val blattknopfFokus = remember { FocusRequester() }
    var fokusAnfrage by remember { mutableStateOf<FocusRequester?>(null) }
    // After the request fokusAnfrage is set to null, which relaunches this effect with nothing to
    // do; runCatching covers a requester that is not yet attached.
    LaunchedEffect(fokusAnfrage) {
        // Kurz warten, bis das geschlossene Blatt verschwunden ist.
        fokusAnfrage?.let {
            delay(150)
            runCatching { it.requestFocus() }
        }
        fokusAnfrage = null
    }
    // Picking a person clears kalenderAlle and picking all clears kalenderFuer, so this sheet
    // never leaves both set; both choices focus the main button, while dismissing focuses the
    // sheet button.
    if (wessenBlatt) {
        WessenKalenderBlatt(
            sitzung,
            onWahl = { fk ->
                wessenBlatt = false
                sitzung.kalenderFuer = fk
                sitzung.kalenderAlle = false
                fokusAnfrage = hauptknopfFokus
            },
            onDismiss = {
                wessenBlatt = false
                fokusAnfrage = blattknopfFokus
            },
            alleAnbieten = true,
            alleGewaehlt = alle,
            onAlle = {
                wessenBlatt = false
                sitzung.kalenderFuer = null
                sitzung.kalenderAlle = true
                fokusAnfrage = hauptknopfFokus
            },
        )
    }
    val blatt = blattVon(gewaehlt)
    // Opens on the page for the selected day; reiterLimit supplies the page count.
    val blaetter = rememberPagerState(initialPage = blatt, pageCount = { reiterLimit() })
    LaunchedEffect(blaetter) {
        // Keyed on the pager state, so the collector starts once; every settled page is handed to
        // KalenderTagSammler with the session and onDatum.
        snapshotFlow { blaetter.settledPage }.collect(KalenderTagSammler(sitzung, onDatum))
    }
    // Nur blättern, wenn das Blatt des gewählten Tages nicht schon angezeigt wird.
    LaunchedEffect(gewaehlt) {
        val ziel = blattVon(gewaehlt)
        // Skipped while a swipe is running, so the pager does not fight the user. From page 5 a
        // target of 6 is animated, while a target of 9 jumps at once.
        if (blaetter.currentPage != ziel && !blaetter.isScrollInProgress) {
            if ((ziel - blaetter.currentPage).absoluteValue == 1) blaetter.animateScrollToPage(ziel)
            else blaetter.scrollToPage(ziel)
        }
    }
    val ziehtNeu = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().padding(innen)) {
        // The indicator shows while the session is loading or while this tab's own pull flag is
        // set; startAktion receives that flag.
        PullToRefreshBox(
            isRefreshing = sitzung.laedt || ziehtNeu.value,
            onRefresh = { startAktion(scope, sitzung, ziehtNeu) },
            modifier = Modifier.fillMaxSize()
        ) {
        Column {
            KalenderKopf(
                state = blaetter,
                scope = scope,
                gewaehlt = gewaehlt,
                heute = heute,
                sitzung = sitzung,
                onDatum = onDatum,
                fremd = fremd,
                alle = alle,
                leitung = leitung,
                fokus = hauptknopfFokus,
                onWessen = { wessenBlatt = true },
            )
            TagesBloecke(
                scroll = scroll,
                sitzung = sitzung,
                tag = tag,
                stand = stand,
                hatSpf = hatSpf,
                hatUmg = hatUmg,
                onWahl = onWahl,
                fokus = blattknopfFokus,
                onGeburtstag = { geburtstag = it },
                onNeu = { neu = it },
                onNachtragen = { nachtragenWahl = it },
            )
        }
        }
        // Große Schaltfläche: "Termin eintragen" / "Doku nachtragen".
        if (eintragen || nachtragen) {
            // When both flags hold, catching up documentation takes precedence over adding an
            // appointment.
            val label = stringResource(
                if (nachtragen) R.string.dk_nachtragen else R.string.kal_eintragen
            )
            ExtendedFloatingActionButton(
                onClick = {
                    if (nachtragen) {
                        nachtragenAb(gewaehlt, stand, fremd, { nachtragenWahl = it }, "", "")
                    } else {
                        // fk 0 is used when the user's own calendar is shown.
                        neu = TerminNeu(gewaehlt.toString(), "", fk = fremd?.fk ?: 0)
                    }
                },
                icon = {},
                text = { Text(label) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                    .semantics { contentDescription = label },
                containerColor = famBlau, contentColor = Color.White,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
            )
        }
    }

    // Closing the congratulations sheet passes its message on to the calendar's message field.
    geburtstag?.let { z ->
        GratulierenBlatt(sitzung, z) { meldung ->
            geburtstag = null
            sitzung.kalenderMeldung = meldung
        }
    }
    neu?.let { n ->
        val zustand = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Swiping the sheet away or the dialog's own callback both close it by clearing neu.
        ModalBottomSheet(onDismissRequest = { neu = null }, sheetState = zustand,
            containerColor = grund) {
            TerminDialog(sitzung, n, fremd) { neu = null }
        }
    }
    nachtragenWahl?.let { nw ->
        val zustand = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { nachtragenWahl = null }, sheetState = zustand,
            containerColor = grund) {
            NachtragenBlatt(sitzung, nw, fremd, scope) { seite ->
                nachtragenWahl = null
                // A null page only closes the sheet; any other page is forwarded to onDoku.
                seite?.let(onDoku)
            }
        }
    }

}
