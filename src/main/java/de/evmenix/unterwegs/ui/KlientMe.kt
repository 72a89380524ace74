/*
 * Shows the Me cards of the inbox and the Me conversation page for one row. MeGruppe wraps a
 * single MeZeile in a family-coloured frame with a header; MeZeile shows name, chip, case line,
 * time, preview and an unread badge, all read out as one text. KlientMeSeite reloads the thread
 * every 20 seconds, adds day separators, scrolls to the newest item and, when the thread's header
 * allows it, offers a draft field. Sending goes through senden, which gets the page's state as
 * setter lambdas: it replaces the thread with the one returned, clears the draft when the server
 * accepts and then refreshes the client list.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.MeFaden
import de.evmenix.unterwegs.daten.Sitzung
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.MeEintrag
import de.evmenix.unterwegs.daten.MeKarte
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.familieFlaeche
import de.evmenix.unterwegs.ui.theme.familieRahmen
import de.evmenix.unterwegs.ui.theme.familieRand
import de.evmenix.unterwegs.ui.theme.familieText
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.karte as kartenFarbe
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import de.evmenix.unterwegs.ui.theme.zahl
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Nachricht absenden. Bei Erfolg wird der mitgelieferte Faden übernommen
 * und das Feld geleert.
 */
private suspend fun senden(
    sitzung: Sitzung,
    zeile: Int,
    inhalt: String,
    fadenZustand: (MeFaden) -> Unit,
    satz: (String?) -> Unit,
    text: (String) -> Unit,
    serverFehler: String,
    meldungZustand: (String?) -> Unit,
    nichtGesendet: String,
    sendet: (Boolean) -> Unit,
) {
    // The result carries a pair, which onSuccess splits into the server's verdict and an optional
    // fresh thread. The thread is applied even when the verdict is a refusal.
    sitzung.klientenMeSenden(zeile, inhalt).fold(
        onSuccess = { (ergebnis, faden) ->
            // Antwort und Faden kommen aus einer Abfrage.
            faden?.let { fadenZustand(it) }
            if (ergebnis.ok) {
                // Only an accepted send shows the success text (null if blank) and empties the
                // draft. A refusal shows the server's message or the generic server error, and the
                // draft stays for another try.
                satz(ergebnis.meldung.ifBlank { null })
                text("")
            } else meldungZustand(ergebnis.meldung.ifBlank { serverFehler })
            // Die Klientenliste frisch holen.
            sitzung.klienten()
        },
        onFailure = { e ->
            meldungZustand(if (e.ohneNetz()) nichtGesendet else serverFehler)
        },
    )
    // Reset after success, refusal and failure alike, so the send button always becomes usable
    // again.
    sendet(false)
}

/**
 * Die Me-Gruppe im Posteingang: ein familienfarbener Rahmen mit Kopf um die eine Me-Karte.
 * Ist {@code kopf} leer, steht der Fall als Titel.
 */
@Composable
fun MeGruppe(k: MeKarte, onClick: () -> Unit) {
    val form = RoundedCornerShape(14.dp)
    // When kopf is blank, the case id fall stands in as the title.
    val titel = k.kopf.ifBlank { k.fall }
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth()
            .background(familieFlaeche, form)
            .border(1.5.dp, familieRahmen, form)
            .padding(start = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier
                .padding(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 2.dp)
                .semantics(mergeDescendants = true) {
                    // The header is read as one item: title and rest, with blank parts dropped.
                    contentDescription = listOf(titel, k.kopfRest).filter { it.isNotBlank() }.joinToString(", ")
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_klienten), contentDescription = null, modifier = Modifier.size(15.dp), tint = familieText)
            Text(titel, color = familieText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            if (k.kopfRest.isNotBlank()) Text("· ${k.kopfRest}", color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        }
        // In group mode the card has no outer padding and no case line, because the header above
        // already shows them.
        MeZeile(k, imGruppe = true, onClick = onClick)
    }
}

/**
 * Eine Me-Karte. In der Gruppe entfallen der Aussenabstand und die Fallzeile, die der
 * Gruppenkopf schon traegt.
 */
@Composable
fun MeZeile(k: MeKarte, imGruppe: Boolean = false, onClick: () -> Unit) {
    val gestern = stringResource(R.string.gestern)
    val wann = wannKurz(k.letzteAm, gestern)
    val vorschau = when {
        // An empty thread shows the card's own k.leer text instead of a generic placeholder.
        k.letzte.isBlank() -> k.leer
        k.letzteIch -> stringResource(R.string.kk_vorschau_du, k.letzte)
        else -> k.letzte
    }
    // Die ganze Karte wird als ein Text vorgelesen.
    val vorlesen = listOfNotNull(
        k.name,
        stringResource(R.string.kk_me_vorlesen),
        if (imGruppe) null else k.fall.ifBlank { null },
        if (k.ungelesen > 0) stringResource(R.string.ungelesen_vorlesen, k.ungelesen) else null,
        wann.ifBlank { null },
        vorschau,
        k.hinweis.ifBlank { null },
    ).joinToString(", ")
    // The modifier order below mirrors KlientZeile: outer padding only outside a group, a
    // clickable area covering the inner padding, and a single spoken text. The border here is
    // always the family colour.
    val form = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .then(if (!imGruppe) Modifier.padding(horizontal = 12.dp, vertical = 6.dp) else Modifier)
            .fillMaxWidth()
            .background(kartenFarbe, form)
            .border(1.dp, familieRand, form)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 72.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = vorlesen },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(k.name, color = tinte, style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Chip(k.chip)
            // Joins kuerzel and fall with " · ", dropping blanks, so "AB" and "12" give "AB · 12"
            // and a missing kuerzel leaves just "12". In a group the line is empty.
            val fallZeile = if (imGruppe) "" else listOf(k.kuerzel, k.fall).filter { it.isNotBlank() }.joinToString(" · ")
            if (fallZeile.isNotBlank()) {
                Text(
                    fallZeile,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = tinte,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (wann.isNotEmpty()) {
                Text(
                    wann,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                vorschau,
                modifier = Modifier.weight(1f),
                color = if (k.ungelesen > 0) tinte else tinteLeise,
                fontWeight = if (k.ungelesen > 0) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // As in the client rows, the badge appears only with unread messages and caps at
            // "99+".
            if (k.ungelesen > 0) {
                Box(
                    Modifier.padding(start = 8.dp).heightIn(min = 20.dp).widthIn(min = 20.dp)
                        .background(zahl, RoundedCornerShape(999.dp))
                        .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (k.ungelesen > 99) "99+" else k.ungelesen.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The card's hint sits under the preview only when it has content; it is also part of the
        // spoken text.
        if (k.hinweis.isNotBlank()) Text(k.hinweis, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Die Me-Unterhaltung einer Zeile: Verlauf, Hinweis und, wenn erlaubt, das Antwortfeld.
 */
@Composable
fun KlientMeSeite(
    sitzung: Sitzung,
    zeile: Int,
    innen: PaddingValues,
    onKopf: (String) -> Unit,
) {
    // faden stays null until the first successful load. ladeFehler holds either "kein_netz" or the
    // failure's message.
    var faden by remember { mutableStateOf<MeFaden?>(null) }
    var ladeFehler by remember { mutableStateOf<String?>(null) }
    // Der Entwurf ist je Zeile gemerkt und ueberlebt ein Neuerstellen der Seite.
    var entwurf by rememberSaveable(zeile) { mutableStateOf("") }
    // These message and sending states have no zeile key and keep their values if the page is
    // reused for another row.
    var fehler by remember { mutableStateOf<String?>(null) }
    var erfolg by remember { mutableStateOf<String?>(null) }
    var sendet by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val liste = rememberLazyListState()

    // Resolved during composition because they are used inside click lambdas and coroutines.
    val nichtGesendet = stringResource(R.string.nicht_gesendet)
    val serverFehler = stringResource(R.string.fehler_server)
    val erstSchreiben = stringResource(R.string.kk_erst_schreiben)
    val heute = stringResource(R.string.heute)
    val gestern = stringResource(R.string.gestern)
    val vorgestern = stringResource(R.string.vorgestern)

    // Laedt den Faden, solange die Seite sichtbar ist, und holt alle 20 Sekunden nach.
    LaunchedEffect(zeile) {
        // erstmals is passed to klientenMe on every call until a load succeeds. A failed first
        // load therefore keeps it true for the next attempt.
        var erstmals = true
        // The loop ends only when the effect is cancelled, that is when the page leaves
        // composition or zeile changes.
        while (true) {
            sitzung.klientenMe(zeile, erstmals)
                .onSuccess { faden = it; ladeFehler = null; erstmals = false }
                .onFailure { ladeFehler = if (ohneNetz(it)) "kein_netz" else it.message ?: "" }
            // A "nicht_da" error drops the thread so that the not-there empty state shows instead
            // of stale entries. Any other error keeps the last loaded thread on screen.
            if (ladeFehler == "nicht_da") faden = null
            // Waits 20 seconds between loads, counted after each load has finished.
            delay(20_000)
        }
    }

    // Der Kopf geht als Titel an die Kopfleiste: Markierung und Name.
    val me = stringResource(R.string.kk_me_chip)
    // Keyed on the header name only. The title is chip (or the default Me chip when blank) and
    // name joined with " · "; without a thread, an empty title is sent.
    LaunchedEffect(faden?.kopf?.name) {
        onKopf(faden?.kopf?.let { k -> listOf(k.chip.ifBlank { me }, k.name).filter { it.isNotBlank() }.joinToString(" · ") }.orEmpty())
    }

    // Eintraege mit einem Tagestrenner vor jedem neuen Tag.
    val inhalt = remember(faden) {
        // Inserts a LocalDate before the first entry of each new day. For entries on days A, A, B
        // the list is A, e1, e2, B, e3. An entry with an unreadable timestamp gets no separator
        // and stays under the previous day.
        buildList {
            var letzterTag: LocalDate? = null
            faden?.eintraege?.forEach { nachricht ->
                val tag = tagVon(nachricht.am)
                if (tag != null && tag != letzterTag) { add(tag); letzterTag = tag }
                add(nachricht)
            }
        }
    }
    // Keyed on the item count, so it jumps to the last item whenever items (entries or separators)
    // are added, but not when content changes at the same count.
    LaunchedEffect(inhalt.size) { if (inhalt.isNotEmpty()) liste.scrollToItem(inhalt.size - 1) }

    Column(Modifier.fillMaxSize().padding(innen).imePadding()) {
        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        // The header hint bar and its divider appear only when the hint has content.
        faden?.kopf?.hinweis?.takeIf { it.isNotBlank() }?.let { hinweis ->
            Text(
                hinweis,
                modifier = Modifier.fillMaxWidth().background(grund)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(thickness = 1.dp, color = trennlinie)
        }
        Box(Modifier.weight(1f).fillMaxWidth().background(flaecheGefuellt)) {
            // Empty states lie underneath the list in the same Box. If a thread is already loaded,
            // a later load error shows nothing here and the entries stay visible.
            when {
                faden == null && ladeFehler == "nicht_da" -> Leerzustand(stringResource(R.string.kk_me_nicht_da), modifier = Modifier.padding(16.dp))
                faden == null && ladeFehler != null -> Leerzustand(stringResource(R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
                // A loaded thread with no entries shows the header's own leer text.
                faden != null && faden!!.eintraege.isEmpty() -> Leerzustand(faden!!.kopf.leer, modifier = Modifier.padding(16.dp))
            }
            // The list is always composed; with no items it draws nothing, so the empty state
            // behind it shows through.
            LazyColumn(
                Modifier.fillMaxSize(),
                state = liste,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Entries get keys "m" plus id and separators "t" plus date. The different
                // prefixes keep an entry id from ever matching a separator key.
                items(inhalt.size, key = { i -> val z = inhalt[i]; if (z is MeEintrag) "m${z.id}" else "t$z" }) { i ->
                    when (val eintrag = inhalt[i]) {
                        is LocalDate -> Tagestrenner(tagWort(eintrag, heute, gestern, vorgestern))
                        is MeEintrag -> MeBlase(eintrag, faden?.kopf?.chip.orEmpty())
                    }
                }
            }
        }

        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        // The success text is shown only after an accepted send and is cleared when the next send
        // starts.
        erfolg?.let {
            // Die Erfolgsmeldung wird vorgelesen, sobald sie erscheint.
            Text(
                it,
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = erledigt,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The error covers empty drafts, server refusals and network failures alike.
        fehler?.let { Meldung(it, modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp)) }

        val k = faden?.kopf
        // Without a header nothing is shown here. With a header, the darf flag decides between the
        // reply field and the read-only note.
        when {
            // Darf geantwortet werden, gibt es Feld und Knopf; sonst nur den Lesehinweis.
            k != null && k.darf -> {
                Column(Modifier.fillMaxWidth().background(grund).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val feld = stringResource(R.string.kk_me_feld)
                    // Input is capped at 4000 characters. Typing clears only the "write first"
                    // error; server and network errors stay until the next send.
                    OutlinedTextField(
                        value = entwurf,
                        onValueChange = { entwurf = it.take(4000); if (fehler == erstSchreiben) fehler = null },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = feld },
                        placeholder = { Text(feld, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        maxLines = 5,
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = kartenFarbe, unfocusedContainerColor = kartenFarbe, focusedBorderColor = famBlau, unfocusedBorderColor = rand),
                    )
                    // The header's unter text appears under the field only when it is non-blank.
                    if (k.unter.isNotBlank()) Text(k.unter, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    // While sending, the label switches to the sending text; otherwise it is the
                    // header's knopf, or the default send word when that is blank.
                    Hauptknopf(
                        if (sendet) stringResource(R.string.wird_gesendet) else k.knopf.ifBlank { stringResource(R.string.senden) },
                        onClick = {
                            val text = entwurf.trim()
                            when {
                                // A draft that is blank after trimming only shows the error, and
                                // nothing is sent.
                                text.isEmpty() -> fehler = erstSchreiben
                                !sendet -> {
                                    // The flags are set before launching, so a second tap in the
                                    // same frame already sees sendet and does nothing. The button
                                    // is also disabled by enabled = !sendet.
                                    sendet = true
                                    fehler = null
                                    erfolg = null
                                    // The trimmed text is sent; the lambdas let senden write the
                                    // thread, success text, draft, error and sending flag of this
                                    // page.
                                    scope.launch { senden(sitzung, zeile, text, { faden = it }, { erfolg = it }, { entwurf = it }, serverFehler, { fehler = it }, nichtGesendet, { sendet = it }) }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !sendet,
                    )
                }
            }
            // Read-only mode shows the header's nur text, or the default read-only sentence when
            // that is blank.
            k != null -> Text(
                k.nur.ifBlank { stringResource(R.string.kk_nur_lesen) },
                modifier = Modifier.fillMaxWidth().background(grund).padding(16.dp),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Eine Blase der Me-Unterhaltung: die Fachkraft rechts in Blau, die Familie links auf der Karte.
 */
@Composable
private fun MeBlase(eintrag: MeEintrag, chip: String) {
    // The bubble's small corner is on the top right for the professional's messages and on the top
    // left for the family's.
    val form = if (eintrag.fachkraft) RoundedCornerShape(12.dp, 4.dp, 12.dp, 12.dp) else RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp)
    val zeit = uhrzeit(eintrag.am)
    val anhang = if (eintrag.datei.isNotBlank()) stringResource(R.string.kk_me_anhang, eintrag.datei) else ""
    // The bubble is read as sender, text, attachment, note and time, with blank parts dropped.
    val vorlesen = listOf(eintrag.wer, eintrag.text, anhang, eintrag.notiz, zeit).filter { it.isNotBlank() }.joinToString(", ")
    val seite = if (eintrag.fachkraft) Alignment.CenterEnd else Alignment.CenterStart
    Box(Modifier.fillMaxWidth(), contentAlignment = seite) {
        // The outer box pins the inner box to one side, and the inner box is only 85 % wide, so a
        // bubble never spans the full width and hugs its side.
        Box(Modifier.fillMaxWidth(0.85f), contentAlignment = seite) {
            Column(
                Modifier
                    .background(if (eintrag.fachkraft) famBlauHell else kartenFarbe, form)
                    .then(if (eintrag.fachkraft) Modifier else Modifier.border(1.dp, kartenlinie, form))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    // Die Blase wird als ein Text vorgelesen.
                    .clearAndSetSemantics { contentDescription = vorlesen },
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The chip passed in comes from the thread header, so every bubble shows the
                    // same chip when it is non-blank.
                    if (chip.isNotBlank()) Chip(chip)
                    Text(eintrag.wer, color = if (eintrag.fachkraft) famBlauGedrueckt else tinteLeise, style = MaterialTheme.typography.labelMedium)
                }
                if (eintrag.text.isNotBlank()) Text(eintrag.text, color = tinte, style = MaterialTheme.typography.bodyLarge)
                if (anhang.isNotBlank()) Text(anhang, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                if (eintrag.notiz.isNotBlank()) Text(eintrag.notiz, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                // The time is always right-aligned within the bubble.
                Text(zeit, color = tinteLeise, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}
