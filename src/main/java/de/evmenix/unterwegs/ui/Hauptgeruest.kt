/*
 * Builds the app's main screen: a scaffold with a brand row, a top app bar and a tab bar, and a
 * side menu that slides in over it. Hauptgeruest holds all navigation state itself. That is the
 * chosen tab, the open team or client conversation, the family, the Termine sub-page stack, and
 * the documentation stack together with the tab it belongs to. On each recomposition it derives
 * from that state the page shown, the title, what Back does and which menu entry is marked. The
 * states go down to HauptgeruestInhalt, partly wrapped in Stapelspitze so a page can push or pop
 * by writing one value.
 */
package de.evmenix.unterwegs.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.Hinweise
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.StandortTeilen
import de.evmenix.unterwegs.daten.Teamliste
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.flow.first

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Hauptgeruest(sitzung: Sitzung) {
    // The tab is stored as its ordinal so rememberSaveable can keep it across recreation;
    // Reiter.entries[gewaehlt] turns it back into a tab.
    var gewaehlt by rememberSaveable { mutableIntStateOf(Reiter.Dokumentation.ordinal) }
    // The open team conversation uses plain remember, so unlike the tab it is lost on recreation;
    // its state object is also passed down so pages can open and close it.
    val offenZustand = remember { mutableStateOf<Gespraech?>(null) }
    var offen by offenZustand
    // The chat selection is saved across recreation and is set back to 0 by the "klienten"
    // request.
    val chatWahlZustand = rememberSaveable { mutableIntStateOf(0) }
    var chatWahl by chatWahlZustand
    val klientOffenZustand = remember { mutableStateOf<KlientGespraech?>(null) }
    var klientOffen by klientOffenZustand
    // Draft of a new message; Back from the new-message page empties it.
    var entwurf by remember { mutableStateOf("") }
    var suche by remember { mutableStateOf<String?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    val neuOffenZustand = remember { mutableStateOf(false) }
    var neuOffen by neuOffenZustand
    // Termine sub-page stack; only its last element is shown.
    val stapelZustand = remember { mutableStateOf(emptyList<Unterseite>()) }
    var stapel by stapelZustand
    val reiter = Reiter.entries[gewaehlt]
    // Conversations only count on the messages tab; on other tabs they stay set but hidden until
    // the tab bar or zuZiel clears them.
    val gespraech = if (reiter == Reiter.Nachrichten) offen else null
    // A team conversation wins: a client conversation only shows while no team conversation is
    // open.
    val klientGespraech = if (reiter == Reiter.Nachrichten && offen == null) klientOffen else null
    // Example: neuOffen true while on Klienten gives false, so the page is neither shown nor
    // closed by Back there.
    val neuSchreiben = neuOffen && gespraech == null && reiter == Reiter.Nachrichten

    val familieOffenZustand = remember { mutableStateOf<Familie?>(null) }
    var familieOffen by familieOffenZustand
    // Chooses between the own and all clients list on the Klienten tab; zuZiel sets it from the
    // chosen menu entry.
    val alleKlientenZustand = rememberSaveable { mutableStateOf(false) }
    var alleKlienten by alleKlientenZustand
    val familie = if (reiter == Reiter.Klienten) familieOffen else null

    // Der Doku-Stapel gehört zu dem Reiter, in dem er geöffnet wurde.
    val dokuStapelZustand = remember { mutableStateOf(emptyList<DokuSeite>()) }
    var dokuStapel by dokuStapelZustand
    // Tab that owns dokuStapel; it starts as Dokumentation.
    var dokuReiter by remember { mutableStateOf(Reiter.Dokumentation) }
    // The hint the documentation pages show (e.g. the server's word after Nachtragen).
    val hinweisZustand = remember { mutableStateOf<String?>(null) }
    var hinweis by hinweisZustand
    // The documentation stack belongs to the tab it was opened from (dokuReiter). On any other tab
    // it is hidden but kept, so returning to that tab shows the same page again. The bottom bar
    // never clears it; zuZiel, the external requests and a page opened on another tab do.
    val dokuSeite = if (reiter == dokuReiter) dokuStapel.lastOrNull() else null

    // If the stack belonged to another tab it is dropped first: stack [A] owned by Dokumentation
    // plus page B opened on Termine gives [B] owned by Termine. The hint is cleared so a new page
    // starts without an old message.
    val dokuOeffnen: (DokuSeite) -> Unit = { seite ->
        dokuStapel = (if (dokuReiter == reiter) dokuStapel else emptyList()) + seite
        dokuReiter = reiter
        hinweis = null
    }
    // Pushes without checking the current owner: with an empty Termine stack the history belongs
    // to Dokumentation, otherwise to Termine, where it is shown over the sub-page.
    val akteOeffnen: (String) -> Unit = { akte ->
        dokuReiter = if (stapel.isEmpty()) Reiter.Dokumentation else Reiter.Termine
        dokuStapel = dokuStapel + DokuSeite.Verlauf(akte)
        hinweis = null
    }

    // Sub-pages only show on the Termine tab.
    val unterseite = if (reiter == Reiter.Termine) stapel.lastOrNull() else null

    // The pages write the top of the stacks: a sub-page is laid on top and null empties the
    // Termine stack; a documentation page takes the place of the top one and null removes it.
    val unterseiteZustand = remember { Stapelspitze(stapelZustand, { s, neu -> s + neu }, { emptyList() }) }
    // Writing a page replaces the top: [Verlauf] plus Nachtragen gives [Nachtragen], and on an
    // empty stack it gives [Nachtragen]. Null drops only the top page.
    val dokuSeiteZustand = remember { Stapelspitze(dokuStapelZustand, { s, neu -> s.dropLast(1) + neu }, { it.dropLast(1) }) }
    // Held here rather than in a page so the team list outlives page changes.
    val teamliste = remember { mutableStateOf<Teamliste?>(null) }
    // Header line and announce action that an open client conversation reports for the top bar.
    val klientKopf = remember { mutableStateOf<String?>(null) }
    // Set by an open client conversation; TopBarActions only shows the announce button while it is
    // non-null.
    val teamAktion = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Closes the innermost visible layer, checked in this order; the else branch pops a Termine
    // sub-page, and on an empty stack dropLast leaves it empty.
    val zurueck: () -> Unit = {
        when {
            gespraech != null -> offen = null
            klientGespraech != null -> klientOffen = null
            neuSchreiben -> {
                neuOffen = false
                entwurf = ""
            }
            dokuSeite != null -> dokuStapel = dokuStapel.dropLast(1)
            familie != null -> familieOffen = null
            else -> stapel = stapel.dropLast(1)
        }
    }

    // Used to check and ask for notification permission and to plan the background jobs.
    val kontext = LocalContext.current

    // Saved so an open menu stays open after recreation.
    var menueOffen by rememberSaveable { mutableStateOf(false) }
    val bewegung = bewegungAn()
    // Runs from 0 to 1 as the menu opens; the same value drives the content shift, the scrim and
    // the menu slide.
    val menueFahrtWert by animateFloatAsState(
        if (menueOffen) 1f else 0f,
        menueFahrt(menueOffen, bewegung),
        label = "menue",
    )
    // menueKnopf sits on the brand row's menu button, menueZu is handed to the menu page.
    val menueKnopf = remember { FocusRequester() }
    val menueZu = remember { FocusRequester() }
    // Stays false until the menu has been open once, so the first composition with a closed menu
    // does not pull focus to the menu button.
    var warOffen by remember { mutableStateOf(false) }

    // Fokus erst verschieben, wenn die Menüfahrt am Ziel ist.
    LaunchedEffect(menueOffen) {
        // Waits until the animation reaches its target; a new menueOffen value restarts the effect
        // and cancels this wait. runCatching keeps a requester that is not attached from throwing
        // out of the effect.
        snapshotFlow { menueFahrtWert }.first { it == if (menueOffen) 1f else 0f }
        if (menueOffen) {
            warOffen = true
            runCatching { menueZu.requestFocus() }
        } else if (warOffen) {
            runCatching { menueKnopf.requestFocus() }
        }
    }

    // Menu entry to mark as current. Example: stack [Stundenabrechnung, Monatsabrechnung(...)]
    // marks Stundenabrechnung, while a Monatsabrechnung opened directly marks Monatsabrechnung;
    // sub-pages not listed, such as a shown appointment, mark Arbeitsplatz.
    val ziel = when {
        unterseite != null -> when (unterseite) {
            Unterseite.Aufgaben, is Unterseite.EineAufgabe -> Ziel.Aufgaben
            Unterseite.Notiz -> Ziel.Notieren
            Unterseite.Vertretung, is Unterseite.Luecke -> Ziel.Vertretungen
            Unterseite.Handgeld -> Ziel.Handgeld
            Unterseite.Fahrtkosten -> Ziel.Fahrtkosten
            Unterseite.Jugendamt, is Unterseite.JugendamtKontakt -> Ziel.Jugendamt
            Unterseite.Abwesenheit, Unterseite.AbwesendMelden -> Ziel.Abwesenheit
            Unterseite.Google -> Ziel.Google
            Unterseite.WoIstWerEinstellungen -> Ziel.StandortHinweise
            Unterseite.WoIstWer -> Ziel.WoIstWer
            is Unterseite.Monatsabrechnung ->
                if (stapel.firstOrNull() == Unterseite.Stundenabrechnung) Ziel.Stundenabrechnung
                else Ziel.Monatsabrechnung
            Unterseite.Stundenabrechnung -> Ziel.Stundenabrechnung
            else -> Ziel.Arbeitsplatz
        }
        reiter == Reiter.Termine -> Ziel.Arbeitsplatz
        reiter == Reiter.Klienten -> if (alleKlienten) Ziel.AlleKlienten else Ziel.Klienten
        reiter == Reiter.Dokumentation -> Ziel.Dokumentationen
        else -> Ziel.Nachrichten
    }

    // Resets every navigation layer first, then picks the tab. Only Termine targets seed the
    // stack, each with exactly one page, and the menu closes. The draft and chat selection are
    // left as they are.
    val zuZiel: (Ziel) -> Unit = { neu ->
        offen = null
        neuOffen = false
        familieOffen = null
        dokuStapel = emptyList()
        hinweis = null
        stapel = emptyList()
        klientOffen = null
        when (neu) {
            Ziel.Nachrichten -> gewaehlt = Reiter.Nachrichten.ordinal
            Ziel.Klienten, Ziel.AlleKlienten -> {
                gewaehlt = Reiter.Klienten.ordinal
                alleKlienten = neu == Ziel.AlleKlienten
            }
            Ziel.Dokumentationen -> gewaehlt = Reiter.Dokumentation.ordinal
            else -> {
                gewaehlt = Reiter.Termine.ordinal
                stapel = when (neu) {
                    Ziel.Aufgaben -> listOf(Unterseite.Aufgaben)
                    Ziel.Notieren -> listOf(Unterseite.Notiz)
                    Ziel.Vertretungen -> listOf(Unterseite.Vertretung)
                    Ziel.Handgeld -> listOf(Unterseite.Handgeld)
                    Ziel.Fahrtkosten -> listOf(Unterseite.Fahrtkosten)
                    Ziel.Jugendamt -> listOf(Unterseite.Jugendamt)
                    Ziel.Abwesenheit -> listOf(Unterseite.Abwesenheit)
                    Ziel.Google -> listOf(Unterseite.Google)
                    Ziel.StandortHinweise -> listOf(Unterseite.WoIstWerEinstellungen)
                    Ziel.WoIstWer -> listOf(Unterseite.WoIstWer)
                    Ziel.Stundenabrechnung -> listOf(Unterseite.Stundenabrechnung)
                    Ziel.Monatsabrechnung -> listOf(Unterseite.Monatsabrechnung())
                    else -> emptyList()
                }
            }
        }
        menueOffen = false
    }

    // Von außen angeforderte Seite öffnen, danach die Anforderung verwerfen.
    LaunchedEffect(sitzung.oeffnen) {
        if (sitzung.oeffnen == "wo_ist_wer") {
            gewaehlt = Reiter.Termine.ordinal
            offen = null
            familieOffen = null
            dokuStapel = emptyList()
            stapel = listOf(Unterseite.WoIstWer)
        }
        if (sitzung.oeffnen == "jugendamt") {
            gewaehlt = Reiter.Termine.ordinal
            offen = null
            familieOffen = null
            dokuStapel = emptyList()
            stapel = listOf(Unterseite.Jugendamt)
        }
        if (sitzung.oeffnen == "abwesenheit") {
            gewaehlt = Reiter.Termine.ordinal
            offen = null
            familieOffen = null
            dokuStapel = emptyList()
            stapel = listOf(Unterseite.Abwesenheit)
        }
        if (sitzung.oeffnen == "klienten") {
            // The "klienten" request lands on the messages tab with chat selection 0, not on the
            // Klienten tab.
            gewaehlt = Reiter.Nachrichten.ordinal
            offen = null
            klientOffen = null
            neuOffen = false
            familieOffen = null
            dokuStapel = emptyList()
            stapel = emptyList()
            chatWahl = 0
        }
        if (sitzung.oeffnen == "geburtstag") {
            gewaehlt = Reiter.Termine.ordinal
            offen = null
            familieOffen = null
            dokuStapel = emptyList()
            stapel = emptyList()
            // The load suspends this effect; the greeting window is only set when there are new
            // birthdays, and a failed load changes nothing.
            sitzung.geburtstageLaden().onSuccess { geburtstage ->
                if (geburtstage.neu.isNotEmpty()) {
                    sitzung.glueckwunschFenster = geburtstage.neu
                }
            }
        }
        sitzung.oeffnen = null
    }

    LaunchedEffect(Unit) {
        // Runs once when this screen enters composition.
        StandortTeilen.planen(kontext)
    }

    // The same layers zurueck closes; while none is open the back press is not intercepted here.
    val zurueckMoeglich = gespraech != null || klientGespraech != null || neuSchreiben ||
        unterseite != null || familie != null || dokuSeite != null
    BackHandler(zurueckMoeglich) { zurueck() }

    // True only on the bare Termine page while someone else's or all calendars are shown; Back
    // then returns to the own calendar.
    val fremderKalender = (sitzung.kalenderFuer != null || sitzung.kalenderAlle) &&
        reiter == Reiter.Termine && gespraech == null && !neuSchreiben &&
        unterseite == null && familie == null && dokuSeite == null
    BackHandler(fremderKalender) {
        sitzung.kalenderFuer = null
        sitzung.kalenderAlle = false
    }

    // True while the notification permission prompt is pending on API 33 and above; it holds back
    // the birthday and news dialogs.
    var hinweisFrage by remember {
        mutableStateOf(Build.VERSION.SDK_INT >= 33 && !Hinweise.erlaubt(kontext))
    }
    // Cleared whatever the answer, so a refusal also lets the dialogs show.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hinweisFrage = false
    }
    LaunchedEffect(Unit) {
        // Notifications are planned before the permission request, so planning does not wait for
        // the answer.
        Hinweise.planen(kontext)
        if (Build.VERSION.SDK_INT >= 33 && !Hinweise.erlaubt(kontext)) {
            erlaubnis.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Taken once at first composition: a screen opened through an external request never shows the
    // news dialog.
    val geoeffnetBeimStart = remember { sitzung.oeffnen != null }
    // Birthdays only show on the bare Termine page, with the menu closed and no permission prompt
    // pending.
    val geburtstagZeigen = !hinweisFrage && reiter == Reiter.Termine && unterseite == null &&
        dokuSeite == null && !menueOffen
    GeburtstagFenster(sitzung, geburtstagZeigen)
    // A pending greeting holds back the news dialog below.
    val glueckwunsch = sitzung.glueckwunschFenster != null ||
        (geburtstagZeigen && sitzung.geburtstage?.gruss != null)
    // The news dialog also needs a loaded day and no appointment nearby.
    if (!geoeffnetBeimStart && !hinweisFrage && !glueckwunsch && reiter == Reiter.Termine &&
        unterseite == null && dokuSeite == null && !menueOffen &&
        sitzung.tag != null && !sitzung.terminInDerNaehe()
    ) {
        NeuerungenFenster(sitzung.neuerungen)
    }

    // Same precedence as Back, with the documentation page before the family and the sub-page.
    // Example: a Verlauf whose akte starts with "fam-" gets the family history title, any other
    // gets the written-documents title.
    val titel = when {
        gespraech != null -> gespraech.name
        klientGespraech != null -> klientGespraech.name
        neuSchreiben -> stringResource(R.string.nachricht_schreiben)
        dokuSeite != null -> when (dokuSeite) {
            is DokuSeite.Nachtragen -> stringResource(R.string.dk_nachtragen)
            is DokuSeite.Verlauf -> stringResource(
                if (dokuSeite.akte.startsWith("fam-")) R.string.ak_verlauf else R.string.dk_geschrieben_kopf
            )
            is DokuSeite.Unterlagen -> stringResource(R.string.ak_unterlagen)
            else -> dokuSeite.titel
        }
        familie != null -> familie.name
        unterseite != null -> when (unterseite) {
            Unterseite.Vertretung -> stringResource(R.string.ap_vertretung)
            is Unterseite.Luecke -> stringResource(R.string.vertretung_fuer, unterseite.fuer)
            Unterseite.Abwesenheit -> stringResource(R.string.abwesenheiten_kopf)
            Unterseite.Google -> stringResource(R.string.gk_titel)
            Unterseite.Aufgaben -> stringResource(R.string.ap_aufgaben)
            is Unterseite.EineAufgabe -> unterseite.titel
            Unterseite.Notiz -> stringResource(R.string.nz_titel)
            Unterseite.Handgeld -> stringResource(R.string.ap_handgeld)
            Unterseite.Fahrtkosten -> stringResource(R.string.fk_titel)
            is Unterseite.Monatsabrechnung -> stringResource(R.string.ma_monat)
            Unterseite.Stundenabrechnung -> stringResource(R.string.ma_stunden)
            Unterseite.Jugendamt -> stringResource(R.string.ja_titel)
            is Unterseite.JugendamtKontakt -> unterseite.name
            Unterseite.AbwesendMelden -> stringResource(R.string.ab_melden)
            Unterseite.WoIstWer -> stringResource(R.string.wo_titel)
            Unterseite.WoIstWerEinstellungen -> stringResource(R.string.wo_einstellungen)
            is TerminZeigen -> unterseite.termin.titel
            is TerminAendern -> stringResource(
                when (unterseite.was) {
                    TerminAendern.Was.Verschieben -> R.string.tz_verschieben
                    TerminAendern.Was.Berichtigen -> R.string.tz_berichtigen
                    TerminAendern.Was.Hinweis -> R.string.tz_hinweis
                }
            )
            is TerminNeu -> stringResource(R.string.kal_eintragen)
            else -> ""
        }
        // All calendars, then someone else's calendar by name, otherwise the own workplace title.
        reiter == Reiter.Termine -> if (sitzung.kalenderAlle) {
            stringResource(R.string.wk_alle)
        } else {
            sitzung.kalenderFuer?.let { stringResource(R.string.wk_kopf_von, it.name) }
                ?: stringResource(R.string.ap_kopf)
        }
        reiter == Reiter.Klienten -> stringResource(if (alleKlienten) R.string.fa_alle else R.string.fa_meine)
        reiter == Reiter.Dokumentation -> stringResource(R.string.dk_kopf)
        else -> stringResource(reiter.wort)
    }

    // Composed after the other back handlers, so while the menu is open Back closes the menu
    // first.
    BackHandler(menueOffen) { menueOffen = false }

    // Team and clients are reloaded each time wiederDa changes.
    LaunchedEffect(sitzung.wiederDa) {
        sitzung.team()
        sitzung.klienten()
    }
    // The messages tab counts unread team messages and the clients' count.
    LaunchedEffect(sitzung.teamUngelesen, sitzung.klientenZahl) {
        // Writes a property on the enum entry itself, so the badge count is shared: 2 unread plus
        // 3 clients gives 5.
        Reiter.Nachrichten.anzahl = sitzung.teamUngelesen + sitzung.klientenZahl
    }

    // Two layers: the content shifts right by up to 20% of its width, and the menu slides in from
    // the left edge.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationX = size.width * 0.2f * menueFahrtWert }
                // Solange das Menü sichtbar ist, bleibt der Inhalt darunter für Bedienhilfen stumm.
                .then(if (menueFahrtWert > 0f) Modifier.clearAndSetSemantics { } else Modifier)
        ) {
            Scaffold(
                topBar = {
                    // The brand row carries the menu button; the bar below it the title and Back.
                    Column {
                        // Without a loaded day the brand row gets an empty string.
                        Markenzeile(sitzung.tag?.traeger ?: "", menueKnopf) { menueOffen = true }
                        TopAppBar(
                            title = { TopBarTitle(gespraech, klientGespraech, titel, klientKopf) },
                            navigationIcon = {
                                if (zurueckMoeglich) {
                                    IconButton(onClick = zurueck) {
                                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                                    }
                                }
                            },
                            actions = { TopBarActions(klientGespraech, unterseite, teamAktion, stapelZustand) },
                            windowInsets = WindowInsets(0, 0, 0, 0),
                        )
                    }
                },
                bottomBar = {
                    Reiterleiste(reiter) { index ->
                        gewaehlt = index
                        offen = null
                        klientOffen = null
                        neuOffen = false
                        familieOffen = null
                        stapel = emptyList()
                        hinweis = null
                    }
                },
                containerColor = grund,
            ) { innen ->
                HauptgeruestInhalt(
                    gespraech, sitzung, klientGespraech, neuSchreiben, dokuSeite,
                    { seite -> dokuSeiteZustand.value = seite }, dokuOeffnen,
                    unterseite, zurueck, familie, reiter,
                    alleKlientenZustand, chatWahlZustand, unterseiteZustand, klientKopf, teamAktion, teamliste,
                    offenZustand, neuOffenZustand, dokuSeiteZustand, hinweisZustand, familieOffenZustand,
                    klientOffenZustand, innen,
                )
            }
            // Scrim over the shifted content, darkening up to 10% black.
            if (menueFahrtWert > 0f) {
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = menueFahrtWert * 0.1f)))
            }
        }
        // The menu is composed only while the animation is above 0, so it leaves composition once
        // it has slid fully shut.
        if (menueFahrtWert > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = -size.width * (1f - menueFahrtWert) }
            ) {
                MenueSeite(sitzung, ziel, menueZu, zuZiel, { menueOffen = false })
            }
        }
    }
}

// ── Top Bar ───────────────────────────────────────────────────────────

@Composable
private fun TopBarTitle(
    gespraech: Gespraech?,
    klientGespraech: KlientGespraech?,
    title: String,
    klientTitle: MutableState<String?>,
) {
    // Header precedence: team conversation, then client conversation with its reported line, then
    // the plain title, cut to one line.
    if (gespraech != null) {
        GespraechKopf(gespraech)
    } else if (klientGespraech != null) {
        // A null reported line becomes an empty string, which hides the second row.
        KlientKopfZeile(klientGespraech, klientTitle(klientTitle))
    } else {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Shows at most two buttons: the announce button and the settings button.
 */
@Composable
private fun RowScope.TopBarActions(
    klientGespraech: KlientGespraech?,
    unterseite: Unterseite?,
    teamAction: MutableState<(() -> Unit)?>,
    unterseiten: MutableState<List<Unterseite>>,
) {
    // Familien-Chat: Erledigt-Ansage
    if (klientGespraech != null && klientGespraech.istFamilie) {
        // Shown only after the page has registered an action. clearAndSetSemantics swaps the emoji
        // for a spoken label and the button role.
        teamAction(teamAction)?.let { aktion ->
            val erl = stringResource(R.string.kf_erledigt_ansage)
            TextButton(onClick = aktion,
                modifier = Modifier.heightIn(min = 48.dp).clearAndSetSemantics {
                    contentDescription = erl; role = Role.Button }) {
                Text("📢", style = MaterialTheme.typography.titleLarge) }
        }
    }
    // Wo ist wer: Einstellungen öffnen
    if (unterseite == Unterseite.WoIstWer) {
        // Pushes the settings onto the Termine stack, so the menu then marks StandortHinweise and
        // Back returns to WoIstWer.
        TextButton(onClick = { setUnterseiten(unterseiten, unterseiten(unterseiten) + Unterseite.WoIstWerEinstellungen) },
            modifier = Modifier.heightIn(min = 48.dp)) {
            Text("⚙", style = MaterialTheme.typography.titleLarge) }
    }
}

/**
 * These helpers read or write the value of the given state and do nothing else.
 */
private fun klientTitle(state: MutableState<String?>): String = state.value ?: ""
private fun teamAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value
private fun unterseiten(state: MutableState<List<Unterseite>>): List<Unterseite> = state.value
private fun setUnterseiten(state: MutableState<List<Unterseite>>, list: List<Unterseite>) { state.value = list }

/** Kopf eines offenen Klienten-Gesprächs: der Name, darunter die Zeile, die seine Seite meldet. */
@Composable
private fun KlientKopfZeile(gespraech: KlientGespraech, zeile: String) {
    Column {
        Text(gespraech.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
        // A blank line adds no second row, so the name alone fills the header.
        if (zeile.isNotBlank()) {
            Text(zeile, maxLines = 1, overflow = TextOverflow.Ellipsis, color = tinteLeise, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * The top of a page stack as one state, the way the pages write it: a page goes on with [auflegen],
 * null takes off what [abnehmen] leaves.
 */
private class Stapelspitze<T>(
    private val stapel: MutableState<List<T>>,
    private val auflegen: (List<T>, T) -> List<T>,
    private val abnehmen: (List<T>) -> List<T>,
) : MutableState<T?> {
    /**
     * The top is the last element, or null on an empty stack.
     */
    override var value: T?
        get() = stapel.value.lastOrNull()
        set(neu) {
            // Null goes to abnehmen, any page to auflegen, so each instance alone decides whether
            // a write pushes or replaces.
            stapel.value = if (neu == null) abnehmen(stapel.value) else auflegen(stapel.value, neu)
        }

    /**
     * Lets the state be destructured into value and setter like any MutableState.
     */
    override fun component1(): T? = value
    override fun component2(): (T?) -> Unit = { value = it }
}
