package de.evmenix.unterwegs.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Tag
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** DisposableEffect: beim Zurueckkehren (ON_RESUME) den Kalendertag frisch
 *  nachladen; beim Dispose wird der Observer wieder entfernt. */
internal fun observeLifecycle(
    owner: LifecycleOwner,
    sitzung: Sitzung,
    it: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, ereignis ->
        if (ereignis == Lifecycle.Event.ON_RESUME) {
            sitzung.kalenderTagAuffrischen()
        }
    }
    owner.lifecycle.addObserver(observer)
    // Without the removal, the observer would keep refreshing the day after the effect leaves
    // composition.
    return it.onDispose { owner.lifecycle.removeObserver(observer) }
}

/** Setzt den gewaehlten Kalendertag und loescht die Kalendermeldung. */
internal fun onKalenderTag(sitzung: Sitzung, it: LocalDate) {
    sitzung.kalenderTag = it.toString()
    sitzung.kalenderMeldung = null
}

private fun geburtstagZeile(state: MutableState<GeburtstagZeile>) = state.value

/** Tag fuer eine Spalte: der geladene Tag nur fuer heute ohne gewaehlte Person und
 *  ohne [alle], sonst der Tag aus dem Vorrat. */
internal fun tagAm(
    heute: LocalDate,
    kalenderFuer: Fachkraft?,
    alle: Boolean,
    sitzung: Sitzung,
    datum: LocalDate,
): Tag? {
    // The loaded day is only valid for today in the unfiltered view, so any other case reads from
    // the stock for the current view.
    if (datum != heute || kalenderFuer != null || alle) {
        return sitzung.vorratTag(datum.toString(), sitzung.kalenderSicht)
    }
    return sitzung.tag
}

private fun stringSet(state: MutableState<Set<String>>): Set<String> = state.value

/** Abrechnungsstand der Spalte [spaltendatum]; nur Tage vor [heute] koennen abgerechnet sein. */
internal fun standAm(
    heute: LocalDate,
    kalenderFuer: Fachkraft?,
    tag: Tag?,
    sitzung: Sitzung,
    hatSpf: Boolean,
    hatUmg: Boolean,
    spaltendatum: LocalDate,
    vorratTag: Tag?,
): Stand {
    // With a person selected, the stock day wins and the loaded day is only the fallback; without
    // one the order is reversed.
    val ts = if (kalenderFuer != null) vorratTag ?: tag else sitzung.tag ?: vorratTag
    // Only columns strictly before heute can count as billed. Because standAmZu is inclusive, a
    // column on the stamp's own day counts as billed.
    val fhZu = spaltendatum.isBefore(heute) && standAmZu(spaltendatum, ts?.abgerechnetFh)
    val umgangZu = spaltendatum.isBefore(heute) && standAmZu(spaltendatum, ts?.abgerechnetUmgang)
    // A past column needs at least one closed kind. When hatSpf is set, the Fh kind must be
    // closed; when hatUmg is set, the Umgang kind must be closed.
    val abgerechnet = spaltendatum.isBefore(heute) &&
        (fhZu || umgangZu) &&
        (fhZu || !hatSpf) &&
        (umgangZu || !hatUmg)
    // Every past column ends up either abgerechnet or nachtragen, never both.
    val nachtragen = spaltendatum.isBefore(heute) && !abgerechnet
    // The last flag is true for heute itself and every later column.
    return Stand(fhZu, umgangZu, abgerechnet, nachtragen, !spaltendatum.isBefore(heute))
}

/** [datum] liegt am oder vor dem ISO-Stempel [zuBis] (beides YYYY-MM-DD).
 *  Ein fehlender oder unlesbarer Stempel gilt als nicht abgerechnet. */
private fun standAmZu(datum: LocalDate, zuBis: String?): Boolean = zuBis != null &&
    runCatching { !datum.isAfter(LocalDate.parse(zuBis)) }.getOrDefault(false)

private fun terminNeu(state: MutableState<TerminNeu>) = state.value

private fun nachtragen(state: MutableState<DokuSeite.Nachtragen>) = state.value

/** Oeffnet das Nachtragen-Formular fuer [folge] mit dem Abrechnungsstand aus [vorstand]. */
internal fun nachtragenAb(
    datum: LocalDate,
    stand: Stand,
    kalenderFuer: Fachkraft?,
    nachtragen: (DokuSeite.Nachtragen) -> Unit,
    von: String,
    bis: String,
    folge: LocalDate = datum,
    vorstand: Stand = stand,
) {
    // Both text fields start empty, and fk is 0 when no person is selected.
    nachtragen(
        DokuSeite.Nachtragen(
            "",
            "",
            folge.toString(),
            von,
            bis,
            vorstand.fhZu,
            vorstand.umgangZu,
            kalenderFuer?.fk ?: 0,
        ),
    )
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun focusRequesterState(state: MutableState<FocusRequester>) = state.value

internal fun kalenderWechseln(
    sitzung: Sitzung,
    back: FocusRequester,
    pendingFocus: MutableState<FocusRequester>,
    fachkraft: Fachkraft?,
) {
    // Alle is cleared before Fuer is set, and alleWaehlen uses the reverse order, so the two are
    // never set at the same time.
    sitzung.kalenderAlle = false
    sitzung.kalenderFuer = fachkraft
    sitzung.kalenderMeldung = null
    setFocusRequester(pendingFocus, back)
}

private fun alleWaehlen(
    sitzung: Sitzung,
    back: FocusRequester,
    pendingFocus: MutableState<FocusRequester>,
) {
    sitzung.kalenderFuer = null
    sitzung.kalenderAlle = true
    sitzung.kalenderMeldung = null
    setFocusRequester(pendingFocus, back)
}

/** Schliesst die Auswahl und wechselt den Kalender auf [fachkraft]. */
private fun onWechseln(
    waehlend: MutableState<Boolean>,
    sitzung: Sitzung,
    back: FocusRequester,
    pendingFocus: MutableState<FocusRequester>,
    fachkraft: Fachkraft?,
) {
    writeFlag(waehlend, false)
    kalenderWechseln(sitzung, back, pendingFocus, fachkraft)
}

private fun onAbbrechen(
    back: FocusRequester,
    waehlend: MutableState<Boolean>,
    pendingFocus: MutableState<FocusRequester>,
) {
    writeFlag(waehlend, false)
    setFocusRequester(pendingFocus, back)
}

private fun onAlleWaehlen(
    waehlend: MutableState<Boolean>,
    sitzung: Sitzung,
    back: FocusRequester,
    pendingFocus: MutableState<FocusRequester>,
) {
    writeFlag(waehlend, false)
    alleWaehlen(sitzung, back, pendingFocus)
}

private fun readFlagState(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun startAktion(scope: CoroutineScope, sitzung: Sitzung, ziehtNeu: MutableState<Boolean>) {
    // The action runs in the background and is cancelled with scope.
    scope.launch { ziehtNeuLaden(sitzung, ziehtNeu) }
}
