package de.evmenix.unterwegs.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.Hinweise
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.StandortTeilen
import de.evmenix.unterwegs.ui.theme.grund
import kotlinx.coroutines.flow.first

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Hauptgeruest(sitzung: Sitzung) {
    // The tab is saved by its enum position, so reordering Reiter changes which tab a restored
    // state shows.
    var gewaehlt by rememberSaveable { mutableIntStateOf(Reiter.Dokumentation.ordinal) }
    var offen by remember { mutableStateOf<Gespraech?>(null) }
    var chatWahl by rememberSaveable { mutableIntStateOf(0) }
    var klientOffen by remember { mutableStateOf<KlientGespraech?>(null) }
    var entwurf by remember { mutableStateOf("") }
    var suche by remember { mutableStateOf<String?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var neuOffen by remember { mutableStateOf(false) }
    var stapel by remember { mutableStateOf(emptyList<Unterseite>()) }
    val reiter = Reiter.entries[gewaehlt]
    val gespraech = if (reiter == Reiter.Nachrichten) offen else null
    // An open team conversation takes precedence over a client conversation.
    val klientGespraech = if (reiter == Reiter.Nachrichten && offen == null) klientOffen else null
    val neuSchreiben = neuOffen && gespraech == null && reiter == Reiter.Nachrichten

    var familieOffen by remember { mutableStateOf<Familie?>(null) }
    var alleKlienten by rememberSaveable { mutableStateOf(false) }
    val familie = if (reiter == Reiter.Klienten) familieOffen else null

    // Der Doku-Stapel gehört zu dem Reiter, in dem er geöffnet wurde.
    var dokuStapel by remember { mutableStateOf(emptyList<DokuSeite>()) }
    var dokuReiter by remember { mutableStateOf(Reiter.Dokumentation) }
    var neueAkte by remember { mutableStateOf<String?>(null) }
    // The documentation stack belongs to the tab it was opened from (dokuReiter). On any other tab
    // it is hidden but kept, so returning to that tab shows the same page again. The bottom bar
    // never clears it; only zuZiel and the external requests do.
    val dokuSeite = if (reiter == dokuReiter) dokuStapel.lastOrNull() else null

    val dokuOeffnen: (DokuSeite) -> Unit = { seite ->
        dokuReiter = reiter
        dokuStapel = dokuStapel + seite
        neueAkte = null
    }
    val akteOeffnen: (String) -> Unit = { akte ->
        dokuReiter = if (stapel.isEmpty()) Reiter.Dokumentation else Reiter.Termine
        dokuStapel = dokuStapel + DokuSeite.Verlauf(akte)
        neueAkte = null
    }

    val unterseite = if (reiter == Reiter.Termine) stapel.lastOrNull() else null

    // The branch order matches the order used for the title, so Back always leaves the page
    // currently shown. The else branch is only reached with a Termine sub-page open. dropLast on
    // an empty list just yields an empty list.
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

    val kontext = LocalContext.current

    var menueOffen by rememberSaveable { mutableStateOf(false) }
    val bewegung = bewegungAn()
    val menueFahrtWert by animateFloatAsState(
        if (menueOffen) 1f else 0f,
        menueFahrt(menueOffen, bewegung),
        label = "menue",
    )
    val menueKnopf = remember { FocusRequester() }
    val menueZu = remember { FocusRequester() }
    var warOffen by remember { mutableStateOf(false) }

    // Fokus erst verschieben, wenn die Menüfahrt am Ziel ist.
    LaunchedEffect(menueOffen) {
        // This waits until the slide animation reaches its target. MenueSeite is only composed
        // while menueFahrtWert > 0, so menueZu may not be attached before then. requestFocus
        // throws on an unattached requester, which runCatching absorbs.
        snapshotFlow { menueFahrtWert }.first { it == if (menueOffen) 1f else 0f }
        if (menueOffen) {
            warOffen = true
            runCatching { menueZu.requestFocus() }
        } else if (warOffen) {
            runCatching { menueKnopf.requestFocus() }
        }
    }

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

    // All nested pages are cleared before the new target is set, so no stale page shows on the new
    // tab. Unlike the bottom bar, this also empties the documentation stack.
    val zuZiel: (Ziel) -> Unit = { neu ->
        offen = null
        neuOffen = false
        familieOffen = null
        dokuStapel = emptyList()
        neueAkte = null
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
            // This suspends until the birthdays are loaded, and oeffnen is cleared only
            // afterwards. On failure nothing is shown, and only an empty list is kept out of the
            // greeting window.
            sitzung.geburtstageLaden().onSuccess { geburtstage ->
                if (geburtstage.neu.isNotEmpty()) {
                    sitzung.glueckwunschFenster = geburtstage.neu
                }
            }
        }
        sitzung.oeffnen = null
    }

    LaunchedEffect(Unit) {
        StandortTeilen.planen(kontext)
    }

    // This must stay in step with the branches of zurueck, or Back would either do nothing visible
    // or be swallowed.
    val zurueckMoeglich = gespraech != null || klientGespraech != null || neuSchreiben ||
        unterseite != null || familie != null || dokuSeite != null
    BackHandler(zurueckMoeglich) { zurueck() }

    // This is only true when every condition of zurueckMoeglich is false, so the two handlers are
    // never enabled together.
    val fremderKalender = (sitzung.kalenderFuer != null || sitzung.kalenderAlle) &&
        reiter == Reiter.Termine && gespraech == null && !neuSchreiben &&
        unterseite == null && familie == null && dokuSeite == null
    BackHandler(fremderKalender) {
        sitzung.kalenderFuer = null
        sitzung.kalenderAlle = false
    }

    var hinweisFrage by remember {
        // On Android 13 (API 33) and later, notifications need a runtime permission. While the
        // system prompt is pending, the birthday and news windows stay hidden.
        mutableStateOf(Build.VERSION.SDK_INT >= 33 && !Hinweise.erlaubt(kontext))
    }
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // This is cleared whether or not the permission was granted.
        hinweisFrage = false
    }
    LaunchedEffect(Unit) {
        Hinweise.planen(kontext)
        if (Build.VERSION.SDK_INT >= 33 && !Hinweise.erlaubt(kontext)) {
            erlaubnis.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // This is captured once. If the screen started from an external request, the news window stays
    // suppressed for as long as this composition lives.
    val geoeffnetBeimStart = remember { sitzung.oeffnen != null }
    val geburtstagZeigen = !hinweisFrage && reiter == Reiter.Termine && unterseite == null &&
        dokuSeite == null && !menueOffen
    GeburtstagFenster(sitzung, geburtstagZeigen)
    // The news window is held back while a birthday greeting is, or could be, shown.
    val glueckwunsch = sitzung.glueckwunschFenster != null ||
        (geburtstagZeigen && sitzung.geburtstage?.gruss != null)
    if (!geoeffnetBeimStart && !hinweisFrage && !glueckwunsch && reiter == Reiter.Termine &&
        unterseite == null && dokuSeite == null && !menueOffen &&
        sitzung.tag != null && !sitzung.terminInDerNaehe()
    ) {
        NeuerungenFenster(sitzung.neuerungen)
    }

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

    // This is registered last, so while the menu is open it handles Back before the other two
    // handlers.
    BackHandler(menueOffen) { menueOffen = false }

    // Team and clients are reloaded on first composition and again whenever wiederDa changes.
    LaunchedEffect(sitzung.wiederDa) {
        sitzung.team()
        sitzung.klienten()
    }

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
                    TopAppBar(
                        title = { Text(titel) },
                        navigationIcon = {
                            if (zurueckMoeglich) {
                                IconButton(onClick = zurueck) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                                }
                            } else {
                                IconButton(
                                    onClick = { menueOffen = true },
                                    modifier = Modifier.focusRequester(menueKnopf),
                                ) {
                                    Icon(Icons.Filled.Menu, contentDescription = null)
                                }
                            }
                        },
                    )
                },
                bottomBar = {
                    NavigationBar {
                        // Switching tabs clears conversations, families and the Termine stack. The
                        // documentation stack and alleKlienten are kept.
                        Reiter.entries.forEach { eintrag ->
                            NavigationBarItem(
                                selected = gewaehlt == eintrag.ordinal,
                                onClick = {
                                    gewaehlt = eintrag.ordinal
                                    offen = null
                                    klientOffen = null
                                    neuOffen = false
                                    familieOffen = null
                                    stapel = emptyList()
                                    neueAkte = null
                                },
                                icon = {},
                                label = { Text(stringResource(eintrag.wort)) },
                            )
                        }
                    }
                },
                containerColor = grund,
            ) { innen ->
                Box(Modifier.padding(innen).fillMaxSize())
            }
            if (menueFahrtWert > 0f) {
                // The dimming grows with the slide to at most 10 % black.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = menueFahrtWert * 0.1f)))
            }
        }
        // Once the menu is fully closed, it leaves composition, and menueZu detaches with it.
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
