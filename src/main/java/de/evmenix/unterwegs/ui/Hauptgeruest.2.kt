/*
 * Keeps the main scaffold's navigation state in Compose state holders and reads or writes them
 * through thin helper functions. Back navigation closes one layer per call in a fixed priority
 * order, while zielWaehlen clears every layer before it sets a tab index and a one-entry subpage
 * stack. Documentation pages and subpages are stacks: new entries are appended and back removes
 * the last one. hauptgeruestInhalt receives values that have already been read and draws the brand
 * row and top bar from them.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Teamliste
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.tinte

/**
 * The fresh tab index starts at 0, the first Reiter ordinal, because zielWaehlen stores Reiter
 * ordinals in this holder; the page index below starts at 1 instead.
 */
fun neuerReiterIndex() = mutableIntStateOf(0)
fun reiterIndex(s: MutableIntState) = s.intValue
fun gespraech(s: MutableState<Gespraech?>) = s.value
fun neuerSeiteIndex() = mutableIntStateOf(1)
fun seiteIndex(s: MutableIntState) = s.intValue
fun klientGespraech(s: MutableState<KlientGespraech?>) = s.value
fun titel(s: MutableState<String>) = s.value
fun zurueckAktion(s: MutableState<() -> Unit>) = s.value
fun teamliste(s: MutableState<Teamliste?>) = s.value
fun menueOffen(s: MutableState<Boolean>) = s.value
fun setMenueOffen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun unterseiten(s: MutableState<List<Unterseite>>) = s.value
fun familie(s: MutableState<Familie?>) = s.value
fun neuerDokuOffen() = mutableStateOf(false)
fun dokuOffen(s: MutableState<Boolean>) = s.value
fun setDokuOffen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun dokuSeiten(s: MutableState<List<DokuSeite>>) = s.value
fun reiter(s: MutableState<Reiter?>) = s.value
fun suchtext(s: MutableState<String?>) = s.value

/** Legt eine Dokuseite auf den Stapel; beim Wechsel des Reiters beginnt der Stapel neu. */
fun dokuSeiteOeffnen(
    reiter: Reiter,
    reiterState: MutableState<Reiter?>,
    dokuSeitenState: MutableState<List<DokuSeite>>,
    suchtextState: MutableState<String?>,
    seite: DokuSeite
) {
    // The stored tab must be compared before setReiter overwrites it, or the check would always
    // match and the old stack would survive. A null stored tab counts as different. Example: stack
    // [A] on Klienten, open B on Dokumentation gives [B], then open C on Dokumentation gives [B,
    // C].
    if (reiter(reiterState) != reiter) {
        setDokuSeiten(dokuSeitenState, emptyList())
    }
    setReiter(reiterState, reiter)
    // The page is appended at the end, so the last element is the top; zurueck removes it with
    // dropLast.
    setDokuSeiten(dokuSeitenState, dokuSeiten(dokuSeitenState) + seite)
    // Opening any page ends an active search.
    setSuchtext(suchtextState, null)
}

/** Übernimmt einen Suchsatz; auf dem Reiter Termine geht er an den Kalender. */
fun satzSuchen(
    sitzung: Sitzung,
    dokuSeitenState: MutableState<List<DokuSeite>>,
    suchtextState: MutableState<String?>,
    reiterState: MutableState<Reiter?>,
    unterseitenState: MutableState<List<Unterseite>>,
    satz: String
) {
    // A search always starts with an empty documentation stack, so no page hides the results.
    setDokuSeiten(dokuSeitenState, emptyList())
    setSuchtext(suchtextState, satz)
    // Only on the Termine tab are the subpages cleared and the phrase handed to the session as a
    // calendar message. On other tabs only the search text changes.
    if (reiter(reiterState) == Reiter.Termine) {
        setUnterseiten(unterseitenState, emptyList())
        sitzung.kalenderMeldung = satz
    }
}

/** Geht eine Ebene zurück, die oberste offene zuerst. */
fun zurueck(
    gespraech: Gespraech?,
    klientGespraech: KlientGespraech?,
    menueOffen: Boolean,
    dokuSeite: DokuSeite?,
    familie: Familie?,
    gespraechState: MutableState<Gespraech?>,
    klientGespraechState: MutableState<KlientGespraech?>,
    titelState: MutableState<String>,
    menueOffenState: MutableState<Boolean>,
    dokuSeitenState: MutableState<List<DokuSeite>>,
    familieState: MutableState<Familie?>,
    unterseitenState: MutableState<List<Unterseite>>
) {
    // The branches are exclusive, so each call closes exactly one layer. Example: with the menu
    // open and stack [A, B], the first call closes the menu and the second leaves [A].
    if (gespraech != null) {
        setGespraech(gespraechState, null)
    } else if (klientGespraech != null) {
        setKlientGespraech(klientGespraechState, null)
        // The title is reset only when a client conversation closes.
        setTitel(titelState, "")
    } else if (menueOffen) {
        setMenueOffen(menueOffenState, false)
    } else if (dokuSeite != null) {
        setDokuSeiten(dokuSeitenState, dokuSeiten(dokuSeitenState).dropLast(1))
    } else if (familie != null) {
        setFamilie(familieState, null)
    } else {
        // With nothing else open, the last subpage is dropped; on an empty list dropLast returns
        // an empty list, so repeated calls change nothing.
        setUnterseiten(unterseitenState, unterseiten(unterseitenState).dropLast(1))
    }
}

fun neuerZielOffen() = mutableStateOf(false)
fun zielOffen(s: MutableState<Boolean>) = s.value
fun setZielOffen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun sucheOffen(s: MutableState<Boolean>) = s.value
fun setSucheOffen(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** Springt zu einem Ziel: alles Offene wird geschlossen, dann Reiter und Unterseite gesetzt. */
fun zielWaehlen(
    gespraechState: MutableState<Gespraech?>,
    menueOffenState: MutableState<Boolean>,
    familieState: MutableState<Familie?>,
    dokuSeitenState: MutableState<List<DokuSeite>>,
    suchtextState: MutableState<String?>,
    unterseitenState: MutableState<List<Unterseite>>,
    klientGespraechState: MutableState<KlientGespraech?>,
    reiterIndexState: MutableIntState,
    dokuOffenState: MutableState<Boolean>,
    zielOffenState: MutableState<Boolean>,
    ziel: Ziel
) {
    // Every layer is cleared first so the new target never opens underneath an old conversation,
    // menu, family or page stack.
    setGespraech(gespraechState, null)
    setMenueOffen(menueOffenState, false)
    setFamilie(familieState, null)
    setDokuSeiten(dokuSeitenState, emptyList())
    setSuchtext(suchtextState, null)
    setUnterseiten(unterseitenState, emptyList())
    setKlientGespraech(klientGespraechState, null)
    // Every target not listed maps to the Termine tab, for example Aufgaben or Handgeld.
    val ordinal = when (ziel) {
        Ziel.Klienten, Ziel.AlleKlienten -> Reiter.Klienten.ordinal
        Ziel.Nachrichten -> Reiter.Nachrichten.ordinal
        Ziel.Dokumentationen -> Reiter.Dokumentation.ordinal
        else -> Reiter.Termine.ordinal
    }
    setReiterIndex(reiterIndexState, ordinal)
    // dokuOffen is changed only for Klienten (false) and AlleKlienten (true); every other target
    // keeps the previous value.
    if (ziel == Ziel.Klienten) {
        setDokuOffen(dokuOffenState, false)
    }
    if (ziel == Ziel.AlleKlienten) {
        setDokuOffen(dokuOffenState, true)
    }
    // Each listed target gets a one-element subpage stack. Monatsabrechnung builds a new instance
    // on each call. Unlisted targets keep the empty stack from the reset above.
    when (ziel) {
        Ziel.Aufgaben -> setUnterseiten(unterseitenState, listOf(Unterseite.Aufgaben))
        Ziel.Notieren -> setUnterseiten(unterseitenState, listOf(Unterseite.Notiz))
        Ziel.Vertretungen -> setUnterseiten(unterseitenState, listOf(Unterseite.Vertretung))
        Ziel.Handgeld -> setUnterseiten(unterseitenState, listOf(Unterseite.Handgeld))
        Ziel.Fahrtkosten -> setUnterseiten(unterseitenState, listOf(Unterseite.Fahrtkosten))
        Ziel.Jugendamt -> setUnterseiten(unterseitenState, listOf(Unterseite.Jugendamt))
        Ziel.Abwesenheit -> setUnterseiten(unterseitenState, listOf(Unterseite.Abwesenheit))
        Ziel.Google -> setUnterseiten(unterseitenState, listOf(Unterseite.Google))
        Ziel.WoIstWer -> setUnterseiten(unterseitenState, listOf(Unterseite.WoIstWer))
        Ziel.StandortHinweise -> setUnterseiten(unterseitenState, listOf(Unterseite.WoIstWerEinstellungen))
        Ziel.Monatsabrechnung -> setUnterseiten(unterseitenState, listOf(Unterseite.Monatsabrechnung()))
        Ziel.Stundenabrechnung -> setUnterseiten(unterseitenState, listOf(Unterseite.Stundenabrechnung))
        else -> {}
    }
    // The target picker closes only after all state has been set.
    setZielOffen(zielOffenState, false)
}

fun aktionAusfuehren(aktion: () -> Unit) {
    aktion()
}

/** Setzt die Kalenderauswahl der Sitzung zurück. */
fun kalenderZuruecksetzen(sitzung: Sitzung) {
    // All three calendar fields are cleared together, so no target, all-flag or message is left
    // over from an earlier selection.
    sitzung.kalenderFuer = null
    sitzung.kalenderAlle = false
    sitzung.kalenderMeldung = null
}

fun dialogOffen(s: MutableState<Boolean>) = s.value
fun setDialogOffen(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** Schließt den Dialog, gleich welcher Wert gemeldet wird. */
fun dialogSchliessen(s: MutableState<Boolean>, offen: Boolean) {
    setDialogOffen(s, false)
}

fun zielfinderSchliessen(s: MutableState<Boolean>) {
    setZielOffen(s, false)
}

/** Schiebt den Inhalt beim Öffnen des Menüs um bis zu 28 % seiner Breite nach links. */
fun GraphicsLayerScope.menueVerschieben(menueOffset: State<Float>) {
    // The shift grows linearly with the offset value. Example: width 1000 px and offset 0.5 give
    // translationX = 1000 × -0.28 × 0.5 = -140 px; an offset of 0 leaves the content in place.
    translationX = size.width * -0.28f * offsetWert(menueOffset)
}

/**
 * The empty block removes the semantics of this node and its children, so accessibility services
 * see nothing from them.
 */
inline fun Modifier.leereSemantik() = this.clearAndSetSemantics {}

/**
 * Stacks the brand row above the top app bar. The brand row gets the session tag's traeger, or an
 * empty string when the tag or traeger is null, plus a callback that passes the dialog state to
 * schliesseMenue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun hauptgeruestInhalt(
    sitzung: Sitzung,
    leiste: FocusRequester,
    dialogOffen: MutableState<Boolean>,
    gespraech: Gespraech?,
    klientGespraech: KlientGespraech?,
    titel: String,
    stundenFrei: MutableState<Boolean>,
    bereichGewaehlt: Boolean,
    unterseite: Unterseite?,
    familie: Familie?,
    dokuSeite: DokuSeite?,
    zurueckAktion: () -> Unit,
    zielOffen: MutableState<Boolean>,
    sucheOffen: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Markenzeile(sitzung.tag?.traeger ?: "", leiste, { schliesseMenue(dialogOffen) })
        // Zero insets keep the bar from adding system bar padding. The same grund color for the
        // normal and the scrolled container means scrolling does not change the bar's background.
        TopAppBar(
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = grund,
                scrolledContainerColor = grund,
                titleContentColor = tinte
            ),
            title = { titelZeile(gespraech, klientGespraech, titel, stundenFrei) },
            navigationIcon = {
                navigationsSymbol(
                    gespraech,
                    klientGespraech,
                    bereichGewaehlt,
                    unterseite,
                    familie,
                    dokuSeite,
                    zurueckAktion
                )
            },
            actions = { aktionsLeiste(klientGespraech, unterseite, zielOffen, sucheOffen) }
        )
    }
}
