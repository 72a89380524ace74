/*
 * Composables for the messaging tab, a new-message picker and an open team conversation, all fed
 * by the Sitzung passed in. NachrichtenReiter owns the list state and lets nachrichtenReiterLaden
 * fill it for the chosen tab: index 0 shows client conversations grouped by family, any other
 * index shows team conversations and contacts. NeueNachrichtSeite lists team contacts, reusing a
 * Teamliste handed over from the tab or loading one, and OeffnenAktion resolves a chosen recipient
 * to an existing or new Gespraech. GespraechSeite loads one conversation by its key, keeps unsent
 * text as a draft in the Sitzung and hands sending to sendeNachricht. zeitpunkt formats the
 * timestamps shown in rows and bubbles.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Klientenliste
import de.evmenix.unterwegs.daten.Kontakt
import de.evmenix.unterwegs.daten.MeEinsortieren
import de.evmenix.unterwegs.daten.Nachricht
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Teamliste
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-1`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-10`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-11`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-12`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-2`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-3`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-4`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-5`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-6`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-7`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-8`
import de.evmenix.unterwegs.ui.ComposableSingletonsNachrichtenKt.`lambda-9`
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.zahl
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Der Nachrichten-Reiter: oben die Wahl Klienten / Team, darunter die Liste des gewählten Reiters.
 * Im Team-Reiter stehen die Gespräche und alle im Team; der Knopf unten öffnet eine neue Nachricht.
 */
@Composable
fun NachrichtenReiter(
    sitzung: Sitzung,
    innen: PaddingValues,
    wahl: Int,
    onWahl: (Int) -> Unit,
    onNeu: (Teamliste) -> Unit,
    onKlient: (KlientGespraech) -> Unit,
    onOeffnen: (Gespraech) -> Unit,
) {
    // Starts as loading, so the empty states do not flash before the first answer.
    val laedt = remember { mutableStateOf(true) }
    val klienten = remember { mutableStateOf(Klientenliste(emptyList(), 0, false)) }
    val ohneNetz = remember { mutableStateOf(false) }
    val team = remember { mutableStateOf(Teamliste(emptyList(), emptyList(), false)) }
    // Keyed on wahl, so switching tabs cancels a running load and starts one for the new tab. The
    // other tab's last list stays in its state and is shown again while it reloads.
    LaunchedEffect(wahl) { nachrichtenReiterLaden(wahl, sitzung, laedt, klienten, ohneNetz, team) }
    val schreiben = stringResource(R.string.nachricht_schreiben)
    Box(Modifier.fillMaxSize().padding(innen)) {
        Column(Modifier.fillMaxSize()) {
            // The order of the titles fixes the tab indices, 0 for clients and 1 for team, which
            // the wahl checks below rely on.
            val titel = listOf(stringResource(R.string.nachrichten_klienten), stringResource(R.string.nachrichten_team))
            PrimaryTabRow(selectedTabIndex = wahl, containerColor = karte, divider = `lambda-1`) {
                titel.forEachIndexed { i, t ->
                    Tab(selected = i == wahl, onClick = { onWahl(i) }, text = { Text(t) })
                }
            }
            // The bar appears above the list rather than replacing it, so a reload keeps the
            // previous rows visible.
            if (laedt.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = famBlau)
            // The 88.dp bottom padding lets the last rows scroll up past the spot where the
            // floating button sits on the team tab.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 88.dp)) {
                if (wahl == 0) {
                    val k = klienten.value
                    // Counts as empty only when conversations, families and Me entries are all
                    // empty.
                    val leer = k.gespraeche.isEmpty() && k.familien.isEmpty() && k.me.isEmpty()
                    // Offline shows one notice, picked by whether anything is left to show, and
                    // the cached rows still render below it. The empty state appears only when
                    // online and not loading, so it cannot show during the first load.
                    if (ohneNetz.value) item(content = if (leer) `lambda-2` else `lambda-5`)
                    else if (leer && !laedt.value) item(content = `ComposableSingletons$KlientenchatKt`.`lambda$-1822631653`)
                    // Die Familien als Gruppen samt ihren Me-Karten, dann die übrigen Me-Karten und Gespräche.
                    val (meJeFall, meRest) = MeEinsortieren.teilen(k.me, k.familien.map { it.fall }.toSet())
                    // Builds "person-fall" keys for every member in paar and rest of each family,
                    // for example person 7 in fall 3 gives "7-3". Conversations whose schluessel
                    // equals such a key are shown inside the group and left out of the loose rows,
                    // which relies on schluessel having the same form.
                    val inGruppen = k.familien.flatMap { f -> (f.paar + f.rest).map { "$it-${f.fall}" } }.toSet()
                    // Item keys are prefixed "f" and "m" so family and Me items cannot collide
                    // with each other or with conversation keys. LazyColumn requires unique keys
                    // across all items.
                    items(k.familien, key = { "f${it.fall}" }) { f ->
                        val zeilen = k.gespraeche.filter { it.fall == f.fall }.associateBy { it.person }
                        // The callback swaps the changed family into the state by its fall, so a
                        // group's update shows without reloading the whole list.
                        KlientFamilieGruppe(f, zeilen, sitzung, { neu ->
                            klienten.value = klienten.value.let { l -> l.copy(familien = l.familien.map { if (it.fall == neu.fall) neu else it }) }
                        }, onKlient, meJeFall[f.fall].orEmpty())
                    }
                    items(meRest, key = { "m${it.zeile}" }) { m -> MeGruppe(m) { onKlient(m.alsGespraech()) } }
                    val einzeln = k.gespraeche.filter { it.schluessel !in inGruppen }
                    // The heading before the loose rows appears only when family groups are above
                    // them and separate them from the rest.
                    if (einzeln.isNotEmpty() && k.familien.isNotEmpty()) item(content = `ComposableSingletons$KlientenchatKt`.`lambda$-1410590285`)
                    items(einzeln, key = { it.schluessel }) { g -> KlientZeile(g) { onKlient(g) } }
                } else {
                    val t = team.value
                    val gespraeche = t.gespraeche
                    val kontakte = t.kontakte
                    // Branch order matters: offline with nothing cached shows only the notice.
                    // Loading with nothing cached shows nothing but the progress bar. Otherwise
                    // both sections render.
                    when {
                        gespraeche.isEmpty() && kontakte.isEmpty() && ohneNetz.value -> item(content = `lambda-2`)
                        gespraeche.isEmpty() && kontakte.isEmpty() && laedt.value -> {}
                        else -> {
                            if (ohneNetz.value) item(content = `lambda-5`)
                            item(content = `lambda-6`)
                            // Each section gets its own placeholder when empty, so an empty
                            // conversation list still shows the contacts.
                            if (gespraeche.isEmpty()) item(content = `lambda-3`)
                            items(
                                gespraeche.size,
                                ItemsSchluessel({ (it as Gespraech).schluessel }, gespraeche),
                                ItemsInhalt(KeinSchluessel, gespraeche),
                            ) { i ->
                                val g = gespraeche[i]
                                GespraechZeile(g) { onOeffnen(g) }
                            }
                            item(content = `lambda-7`)
                            if (kontakte.isEmpty()) item(content = `lambda-4`)
                            items(
                                kontakte.size,
                                ItemKey({ (it as Kontakt).name }, kontakte),
                                ItemContentType(NoContentType, kontakte),
                            ) { i ->
                                val k = kontakte[i]
                                // A contact opens a conversation keyed by its direkt value, with
                                // no last message, no time and zero unread.
                                KontaktZeile(k.name) { onOeffnen(Gespraech(k.direkt!!, k.name, "", null, 0)) }
                            }
                        }
                    }
                }
            }
        }
        // The button appears only on the team tab and passes the team list already loaded.
        // NeueNachrichtSeite then skips its own load when that list is not null.
        if (wahl == 1) {
            FloatingActionButton(
                onClick = { onNeu(team.value) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                    .semantics { contentDescription = schreiben },
                containerColor = famBlau,
                contentColor = Color.White,
                content = `lambda-8`,
            )
        }
    }
}

/** Lädt die Liste des Reiters: 0 die Klienten-Gespräche, sonst das Team. */
internal suspend fun nachrichtenReiterLaden(
    wahl: Int,
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    klienten: MutableState<Klientenliste>,
    ohneNetz: MutableState<Boolean>,
    team: MutableState<Teamliste>,
) {
    // The flag is set before the request, so the list does not briefly show an empty state between
    // tab switch and answer.
    laedt.value = true
    // Only a success writes into the chosen tab's state. map turns the value into Unit but keeps
    // the failure, so only the error is inspected next.
    val ergebnis = if (wahl == 0) sitzung.klienten().map { klienten.value = it } else sitzung.team().map { team.value = it }
    // The last list stays on screen when loading fails; only the notice changes.
    ohneNetz.value = ergebnis.exceptionOrNull()?.ohneNetz() == true
    laedt.value = false
}

/** Eine Zeile der Gesprächsliste: Name, Zeit, letzte Nachricht und die Zahl der ungelesenen. */
@Composable
internal fun GespraechZeile(g: Gespraech, onClick: () -> Unit) {
    // A row counts as new when it has at least one unread message. That drives bold name, dark
    // preview and the badge.
    val neu = g.ungelesen > 0
    // Empty when letzteAm is null or unparseable; the time text is then left out.
    val zeit = zeitpunkt(g.letzteAm)
    // Resolved here because stringResource is composable and the badge's semantics block is not.
    val vorlesen = stringResource(R.string.ungelesen_vorlesen, g.ungelesen)
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    g.name,
                    modifier = Modifier.weight(1f),
                    color = tinte,
                    fontWeight = if (neu) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (zeit.isNotEmpty()) Text(zeit, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                g.letzte,
                color = if (neu) tinte else tinteLeise,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (neu) {
            Box(
                Modifier.heightIn(min = 20.dp).widthIn(min = 20.dp)
                    .background(zahl, RoundedCornerShape(999.dp))
                    .padding(horizontal = 6.dp)
                    .clearAndSetSemantics { contentDescription = vorlesen },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (g.ungelesen > 99) "99+" else g.ungelesen.toString(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Eine Zeile der Kontaktliste; ein Tipp schreibt der Person. */
@Composable
internal fun KontaktZeile(name: String, aktion: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = aktion)
            .heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(name, modifier = Modifier.weight(1f), color = tinte, style = MaterialTheme.typography.bodyLarge)
        // The icon has no description because the row's name text already says who the tap writes
        // to.
        Icon(painterResource(R.drawable.ic_neue_nachricht), contentDescription = null, tint = famBlau)
    }
}

/** Die Überschrift eines Listenteils. */
@Composable
internal fun Abschnitt(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp).semantics { heading() },
        color = tinteLeise,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Der Titel eines offenen Team-Gesprächs in der oberen Leiste. */
@Composable
internal fun GespraechKopf(gespraech: Gespraech) {
    Text(gespraech.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
}

/**
 * Eine neue Nachricht: an wen im Team. Wer die Leitung hat, wählt dazu, ob persönlich oder als
 * Teamleitung. Ohne mitgegebene Liste lädt die Seite das Team selbst.
 */
@Composable
fun NeueNachrichtSeite(
    sitzung: Sitzung,
    team: Teamliste?,
    innen: PaddingValues,
    onOeffnen: (Gespraech) -> Unit,
) {
    // Starts from the list passed in. The remember has no key, so a different team argument later
    // does not replace it.
    var liste by remember { mutableStateOf(team) }
    var ohneNetz by remember { mutableStateOf(false) }
    val alsLeitung = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Loads only when nothing was handed over. On failure the list stays null and only a
        // network error sets the notice.
        if (liste == null) sitzung.team().onSuccess { liste = it }.onFailure { ohneNetz = it.ohneNetz() }
    }
    val teamleitung = stringResource(R.string.teamleitung)
    Column(Modifier.fillMaxSize().padding(innen)) {
        val t = liste
        // The personal or leadership choice shows only for users with leitung. alsLeitung starts
        // false, so personal is preselected.
        if (t?.leitung == true) {
            val wahl = listOf(stringResource(R.string.schreiben_persoenlich), stringResource(R.string.schreiben_als_leitung))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                wahl.forEachIndexed { i, text ->
                    SegmentedButton(
                        selected = (i == 1) == alsLeitung.value,
                        onClick = { alsLeitung.value = i == 1 },
                        shape = SegmentedButtonDefaults.itemShape(i, wahl.size, knopfForm),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = famBlauHell,
                            activeContentColor = famBlauGedrueckt,
                            activeBorderColor = rand,
                            inactiveContainerColor = karte,
                            inactiveContentColor = tinte,
                            inactiveBorderColor = rand,
                        ),
                        modifier = Modifier.heightIn(min = 48.dp),
                        icon = `lambda-9`,
                        label = { Text(text, style = MaterialTheme.typography.labelLarge) },
                    )
                }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            when {
                // With no list, a network failure shows the notice. Loading or another failure
                // shows nothing.
                t == null -> if (ohneNetz) item(content = `lambda-10`)
                t.kontakte.isEmpty() -> item(content = `lambda-11`)
                else -> {
                    item(content = `lambda-12`)
                    val inhalt = ItemContentFunction(t.kontakte, teamleitung, onOeffnen, t, alsLeitung)
                    items(
                        t.kontakte.size,
                        ItemKeyFunction({ (it as Kontakt).name }, t.kontakte),
                        ItemContentTypeFunction(NoContentType, t.kontakte),
                    ) { i -> inhalt(this, i) }
                }
            }
        }
    }
}

/**
 * Öffnet das Gespräch zum gewählten Empfänger der neuen Nachricht: ein schon geführtes aus der
 * Teamliste, sonst ein neues, noch leeres.
 */
internal class OeffnenAktion(
    private val schluessel: String,
    private val name: String,
    private val onOeffnen: (Gespraech) -> Unit,
    private val team: Teamliste,
) : () -> Unit {
    override fun invoke() {
        // Prefers the team's existing conversation with the same key, so its history and unread
        // count carry over. Otherwise it opens an empty one with no time and zero unread.
        onOeffnen(team.gespraeche.firstOrNull { it.schluessel == schluessel } ?: Gespraech(schluessel, name, "", null, 0))
    }
}

/** Ein Team-Gespräch: die Nachrichten, darunter das Feld zum Schreiben. */
@Composable
fun GespraechSeite(sitzung: Sitzung, gespraech: Gespraech, innen: PaddingValues) {
    // Keyed on the conversation, so opening another one resets messages, text, error and load
    // state. selbstGesendet and sendet are not keyed.
    val nachrichten = remember(gespraech.schluessel) { mutableStateOf(emptyList<Nachricht>()) }
    // Der ungesendete Text des Gesprächs liegt als Entwurf unter seinem Schlüssel.
    val text = remember(gespraech.schluessel) {
        // The draft is a JSON string in the pair's first value. optString returns "" when "text"
        // is missing, and no draft at all also gives "".
        mutableStateOf(sitzung.entwurf(gespraech.schluessel)?.let { JSONObject(it.first).optString("text") } ?: "")
    }
    val fehler = remember(gespraech.schluessel) { mutableStateOf<String?>(null) }
    // Passed to sendeNachricht and used as a scroll-effect key, so raising it scrolls the list to
    // the end.
    val selbstGesendet = remember { mutableIntStateOf(0) }
    val sendet = remember { mutableStateOf(false) }
    // null while loading, then "" when loaded or the error word of the failed load.
    var geladen by remember(gespraech.schluessel) { mutableStateOf<String?>(null) }
    val liste = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val nichtGesendet = stringResource(R.string.nicht_gesendet_netz)
    val serverFehler = stringResource(R.string.fehler_server_sendef)
    // On failure the message becomes geladen, which selects the error sentence below.
    LaunchedEffect(gespraech.schluessel) {
        sitzung.gespraech(gespraech.schluessel)
            .onSuccess { nachrichten.value = it; geladen = "" }
            .onFailure { geladen = it.message ?: "" }
    }
    // After loading and after each own message the list shows its end.
    LaunchedEffect(geladen, selbstGesendet.intValue) {
        // Skipped for an empty list, since index size - 1 would be -1.
        if (nachrichten.value.isNotEmpty()) liste.animateScrollToItem(nachrichten.value.size - 1)
    }
    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().padding(innen).imePadding()) {
        LazyColumn(
            Modifier.weight(1f),
            state = liste,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val wort = geladen
            // A non-empty word means the load failed; null means still loading and shows nothing.
            if (wort != null && wort != "") item { Leerzustand(fehlerSatz(wort)) }
            // The "still empty" note appears only after a successful load that returned no
            // messages.
            if (wort == "" && nachrichten.value.isEmpty()) item { Leerzustand(stringResource(R.string.gespraech_noch_leer)) }
            // Message ids must be unique, as LazyColumn rejects duplicate keys.
            items(nachrichten.value, key = { it.id }) { n -> NachrichtBlase(n) }
        }
        // A send error sits between the list and the input, so it stays visible while typing.
        fehler.value?.let { Meldung(it, Modifier.padding(horizontal = 12.dp)) }
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every change saves the text as a draft or deletes the draft when emptied, so the
            // text survives leaving the page.
            OutlinedTextField(
                value = text.value,
                onValueChange = {
                    text.value = it
                    if (it.isEmpty()) sitzung.entwurfVergessen(gespraech.schluessel)
                    else sitzung.entwurfMerken(gespraech.schluessel, JSONObject().put("text", it).toString())
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.nachricht_feld)) },
                shape = knopfForm,
                maxLines = 5,
            )
            // sendet is set before the coroutine starts, so the button disables at once, and the
            // trimmed text is captured at tap time. The strings are resolved earlier because
            // stringResource cannot be called inside the coroutine.
            Hauptknopf(
                stringResource(if (sendet.value) R.string.wird_gesendet else R.string.senden),
                onClick = {
                    sendet.value = true
                    val inhalt = text.value.trim()
                    scope.launch {
                        sendeNachricht(
                            sitzung, gespraech, inhalt, nachrichten, text, fehler,
                            selbstGesendet, nichtGesendet, serverFehler, sendet,
                        )
                    }
                },
                // Nothing blank is sent, and nothing twice while a send is running.
                enabled = text.value.isNotBlank() && !sendet.value,
            )
        }
    }
}

/** Eine Nachricht als Blase: die eigenen rechts, die anderen links mit dem Namen. */
@Composable
private fun NachrichtBlase(n: Nachricht) {
    val zeit = zeitpunkt(n.am)
    // Own messages align right and others left. The inner bubble is capped at 300.dp, so long text
    // wraps.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (n.ich) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (n.ich) famBlauHell else karte, kartenForm)
                .border(1.dp, kartenlinie, kartenForm)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!n.ich) {
                // The author is shown only on others' messages.
                Text(n.autor, color = famBlauGedrueckt, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
            Text(n.text, color = tinte, style = MaterialTheme.typography.bodyLarge)
            if (zeit.isNotEmpty()) {
                Text(zeit, Modifier.align(Alignment.End), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Ein ISO-Zeitpunkt kurz: heute nur die Uhrzeit, sonst mit Tag; Unlesbares bleibt leer. */
private fun zeitpunkt(iso: String?): String = runCatching {
    // A null or malformed value throws inside runCatching and yields "". The instant is moved to
    // the device zone before comparing with today's date, so "today" follows local time.
    val t = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
    t.format(DateTimeFormatter.ofPattern(if (t.toLocalDate() == LocalDate.now()) "HH:mm" else "dd.MM., HH:mm", DEUTSCH))
}.getOrDefault("")
