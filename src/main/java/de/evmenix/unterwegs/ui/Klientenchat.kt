/*
 * Shows the conversation page with one client, plus date and layout helpers shared with the list
 * and Me pages. KlientGespraechSeite reloads the thread every 20 seconds, adds day separators, and
 * sends every write action through its local tun: sending, responding, withdrawing, forwarding and
 * marking done. tun blocks parallel actions with sendet, replaces the thread with the one returned
 * and refreshes the client list. Sheet choices are modelled as KkBlatt values and drawn by
 * KkBlattInhalt, while cancelling an appointment response goes through a confirmation dialog
 * first. The date helpers turn ISO timestamps into local days and short words, and aufleuchten
 * briefly outlines entries that the Ankunft from localAufleuchten marks as newly arrived.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.daten.KlientFaden
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$-1912085890`
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$-2080397135`
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$113835182`
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$1181874408`
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$1696402486`
import de.evmenix.unterwegs.ui.`ComposableSingletons$KlientenchatKt`.`lambda$841863028`
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Ans Ende der Liste scrollen. */
private suspend fun scrollenAufLetzten(liste: LazyListState, eintraege: List<Any>) {
    // coerceAtLeast(0) makes an empty list scroll to index 0 rather than -1.
    liste.animateScrollToItem((eintraege.size - 1).coerceAtLeast(0))
}

/**
 * Auswahl im Blatt: eine Nachricht zurueckziehen, Weiche oder Erledigt.
 */
private sealed interface KkBlatt {
    /**
     * Only the withdrawal choice carries data: the message to withdraw. The other two are plain
     * singletons.
     */
    data class Zurueck(val n: KlientEintrag.Nachricht) : KkBlatt
    data object Weiche : KkBlatt
    data object Erledigt : KkBlatt
}

/**
 * Das Gespräch mit einem Klienten: Verlauf aus Nachrichten, Rückmeldungen und Vermerken mit einem
 * Tagestrenner vor jedem neuen Tag, darunter, wenn erlaubt, das Feld zum Schreiben. Erledigt und
 * Weitergeben stehen darüber, wenn der Kopf sie anbietet; eigene Nachrichten lassen sich antippen
 * und zurückziehen. [onKopf] bekommt die zweite Titelzeile (Rolle · Fall).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KlientGespraechSeite(
    sitzung: Sitzung,
    gespraech: KlientGespraech,
    innen: PaddingValues,
    onKopf: (String) -> Unit,
) {
    // Thread, load error and draft are keyed on gespraech.schluessel, so switching conversation
    // starts afresh; the draft also survives recreation of the page. The states below have no key.
    var faden by remember(gespraech.schluessel) { mutableStateOf<KlientFaden?>(null) }
    var ladeFehler by remember(gespraech.schluessel) { mutableStateOf<String?>(null) }
    var entwurf by rememberSaveable(gespraech.schluessel) { mutableStateOf("") }
    // Messages and the sending flag are kept as MutableState objects and read through .value in
    // tun, the list items and the sheet.
    val meldung = remember { mutableStateOf<String?>(null) }
    val satz = remember { mutableStateOf<String?>(null) }
    val sendet = remember { mutableStateOf(false) }
    // blatt is the open sheet (or null), feld its text and fehlt the missing-comment flag; absage
    // holds a response that is waiting for confirmation.
    var blatt by remember { mutableStateOf<KkBlatt?>(null) }
    var feld by remember { mutableStateOf("") }
    var fehlt by remember { mutableStateOf(false) }
    var absage by remember { mutableStateOf<KlientEintrag.Rueckmeldung?>(null) }
    val scope = rememberCoroutineScope()
    val liste = rememberLazyListState()
    val nichtGesendet = stringResource(R.string.nicht_gesendet)
    val serverFehler = stringResource(R.string.fehler_server)
    val erstSchreiben = stringResource(R.string.kk_erst_schreiben)
    val heute = stringResource(R.string.heute)
    val gestern = stringResource(R.string.gestern)
    val vorgestern = stringResource(R.string.vorgestern)
    // The base path for messages and notes, for example person "p" and fall "f" give "p/f", and a
    // note goes to "p/f/vermerk".
    val pfad = "${gespraech.person}/${gespraech.fall}"

    // Eine Aktion des Fadens; der mitgelieferte Stand ersetzt den Faden, danach läuft nur nach Erfolg.
    fun tun(weg: String, inhalt: JSONObject, danach: () -> Unit = {}) {
        // Any call while an action is running is ignored. sendet is set before the launch, so a
        // second tap does nothing.
        if (sendet.value) return
        sendet.value = true
        meldung.value = null
        satz.value = null
        scope.launch {
            // The result pairs the server's verdict with an optional fresh thread; the thread
            // replaces the current one even when the verdict is a refusal.
            sitzung.klientenTun(weg, inhalt)
                .onSuccess { (ergebnis, neu) ->
                    neu?.let { faden = it }
                    if (ergebnis.ok) {
                        satz.value = ergebnis.meldung.ifBlank { null }
                        // danach runs only on acceptance, for example to clear the draft or close
                        // the sheet. On refusal the sheet stays open and the draft is kept.
                        danach()
                    } else meldung.value = ergebnis.meldung.ifBlank { serverFehler }
                    // The list is refreshed after any answer from the server, but not after a
                    // failed request.
                    sitzung.klienten()
                }
                .onFailure { meldung.value = if (ohneNetz(it)) nichtGesendet else serverFehler }
            // Reset after every outcome so the page becomes actionable again.
            sendet.value = false
        }
    }

    // Lädt den Faden, solange die Seite sichtbar ist; der erste Abruf meldet ihn als gelesen (neu=1).
    LaunchedEffect(gespraech.schluessel) {
        // erstmals stays true until a load succeeds, so only the first successful fetch is made
        // with it set.
        var erstmals = true
        while (true) {
            sitzung.klientenFaden(gespraech.person, gespraech.fall, erstmals)
                .onSuccess { faden = it; ladeFehler = null; erstmals = false }
                .onFailure { ladeFehler = if (ohneNetz(it)) "kein_netz" else it.message ?: "" }
            delay(20_000)
        }
    }
    // Re-runs whenever the header changes and sends rolle and fallName, joined with " · " and
    // without blanks, as the title.
    LaunchedEffect(faden?.kopf) {
        faden?.kopf?.let { k -> onKopf(listOf(k.rolle, k.fallName).filter { it.isNotBlank() }.joinToString(" · ")) }
    }
    // Builds the same day-separator list as the Me page: a LocalDate before the first entry of
    // each day, and no separator for unreadable timestamps.
    val inhalt = remember(faden) {
        buildList {
            var letzterTag: LocalDate? = null
            faden?.eintraege?.forEach { e ->
                val tag = tagVon(e.am)
                if (tag != null && tag != letzterTag) { add(tag); letzterTag = tag }
                add(e)
            }
        }
    }
    // Animated scroll to the last item whenever the number of items changes.
    LaunchedEffect(inhalt.size) { if (inhalt.isNotEmpty()) scrollenAufLetzten(liste, inhalt) }

    val k = faden?.kopf
    // The first name comes from the header's row once loaded, otherwise from the conversation
    // passed in. It is used in the placeholder and in the sheet sentences.
    val vorname = (k?.zeile?.name ?: gespraech.name).trim().substringBefore(' ')
    Column(Modifier.fillMaxSize().padding(innen).imePadding()) {
        // Up to two hint bars: one when the client has no portal access, one for the header's
        // grund.
        if (k != null && !k.zeile.portalAktiv) Hinweiszeile(stringResource(R.string.kk_kein_zugang_satz, k.zeile.name))
        if (k != null && k.grund.isNotBlank()) Hinweiszeile(k.grund)
        Box(Modifier.weight(1f).fillMaxWidth().background(flaecheGefuellt)) {
            // Empty states lie beneath the list. A load error after a thread has been loaded shows
            // nothing here, and the old entries stay.
            when {
                faden == null && ladeFehler == "nicht_da" -> Leerzustand(stringResource(R.string.kk_nicht_da), modifier = Modifier.padding(16.dp))
                faden == null && ladeFehler != null -> Leerzustand(stringResource(R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
                faden?.eintraege?.isEmpty() == true -> Leerzustand(stringResource(R.string.gespraech_noch_leer), modifier = Modifier.padding(16.dp))
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                state = liste,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys are prefixed by type: n, r and v for the three entry types, t for
                // separators. Ids of different entry types may coincide, and the prefix keeps
                // their keys apart.
                items(inhalt.size, key = { i ->
                    when (val z = inhalt[i]) {
                        is KlientEintrag.Nachricht -> "n${z.id}"
                        is KlientEintrag.Rueckmeldung -> "r${z.id}"
                        is KlientEintrag.Vermerk -> "v${z.id}"
                        else -> "t$z"
                    }
                }) { i ->
                    when (val e = inhalt[i]) {
                        is LocalDate -> Tagestrenner(tagWort(e, heute, gestern, vorgestern))
                        is KlientEintrag.Nachricht -> KlientBlase(e, vorname, null) { blatt = KkBlatt.Zurueck(e); feld = "" }
                        is KlientEintrag.Rueckmeldung -> RueckmeldungKarte(e, !sendet.value) { wahl ->
                            // Eine Absage wird erst nachgefragt, alles andere direkt gesendet.
                            if (wahl == "absagen") absage = e else tun("rueckmeldung/${e.id}", JSONObject().put("aktion", wahl))
                        }
                        is KlientEintrag.Vermerk -> VermerkZeile(e)
                    }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        satz.value?.let { Text(it, Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp), color = erledigt, style = MaterialTheme.typography.bodyMedium) }
        meldung.value?.let { Meldung(it, Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp)) }
        // The action row appears only when the header offers erledigen or weiche.
        if (k != null && (k.erledigen || k.weiche)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.End) {
                // Opening a sheet always clears the field; the done sheet also clears the
                // missing-comment flag.
                if (k.weiche) TextButton(onClick = { blatt = KkBlatt.Weiche; feld = "" }, content = `lambda$1181874408`)
                if (k.erledigen) TextButton(onClick = { blatt = KkBlatt.Erledigt; feld = ""; fehlt = false }, content = `lambda$-2080397135`)
            }
        }
        when {
            // The write row appears only when the header allows writing; otherwise the read-only
            // text follows.
            k != null && k.darf -> Row(
                Modifier.fillMaxWidth().background(grund).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Input is capped at 4000 characters, and typing clears only the "write first"
                // message.
                OutlinedTextField(
                    value = entwurf,
                    onValueChange = { entwurf = it.take(4000); if (meldung.value == erstSchreiben) meldung.value = null },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.kk_feld, vorname)) },
                    shape = knopfForm,
                    maxLines = 5,
                )
                // Sends the trimmed draft to pfad and clears the draft only after acceptance. A
                // blank draft only shows the message.
                Hauptknopf(
                    stringResource(if (sendet.value) R.string.wird_gesendet else R.string.senden),
                    onClick = {
                        val text = entwurf.trim()
                        if (text.isEmpty()) meldung.value = erstSchreiben
                        else tun(pfad, JSONObject().put("text", text)) { entwurf = "" }
                    },
                    enabled = !sendet.value,
                )
            }
            k != null -> Text(
                stringResource(R.string.kk_nur_lesen),
                modifier = Modifier.fillMaxWidth().background(grund).padding(16.dp),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Dismissing the sheet only sets blatt to null; nothing is sent.
    blatt?.let { b ->
        ModalBottomSheet(onDismissRequest = { blatt = null }, containerColor = karte) {
            // Editing the field also clears fehlt, so the missing-comment message vanishes as soon
            // as the user types.
            KkBlattInhalt(b, vorname, k?.kommentarPflicht == true, feld, { feld = it; fehlt = false }, fehlt, sendet.value, meldung.value, { blatt = null }) {
                // Built once per press from the trimmed field. Forwarding and done add their art
                // to it, while withdrawal sends the text as grund instead.
                val kommentar = JSONObject().put("kommentar", feld.trim())
                when (b) {
                    is KkBlatt.Zurueck -> tun("nachricht/${b.n.id}/zurueckziehen", JSONObject().put("grund", feld.trim())) { blatt = null }
                    KkBlatt.Weiche -> tun("$pfad/vermerk", kommentar.put("art", "leitung")) { blatt = null }
                    // Ein Pflicht-Kommentar, der fehlt, zeigt nur den Hinweis; gesendet wird nichts.
                    KkBlatt.Erledigt -> if (k?.kommentarPflicht == true && feld.isBlank()) fehlt = true
                    else tun("$pfad/vermerk", kommentar.put("art", "erledigt")) { blatt = null }
                }
            }
        }
    }
    // Confirming closes the dialog first, then sends the absagen action through tun; the dismiss
    // button only closes it.
    absage?.let { r ->
        AlertDialog(
            onDismissRequest = { absage = null },
            confirmButton = {
                TextButton(onClick = {
                    absage = null
                    tun("rueckmeldung/${r.id}", JSONObject().put("aktion", "absagen"))
                }, content = `lambda$1696402486`)
            },
            dismissButton = { TextButton(onClick = { absage = null }, content = `lambda$841863028`) },
            title = { Text(stringResource(R.string.kk_absage_frage, r.termin)) },
            text = `lambda$113835182`,
        )
    }
}

/** Der Inhalt des Blatts: Titel mit Abbrechen, der Satz, das Feld und der Knopf der Auswahl. */
@Composable
private fun KkBlattInhalt(
    blatt: KkBlatt,
    vorname: String,
    kommentarPflicht: Boolean,
    feld: String,
    onFeld: (String) -> Unit,
    fehlt: Boolean,
    sendet: Boolean,
    meldung: String?,
    onAbbrechen: () -> Unit,
    weiter: () -> Unit,
) {
    // Scrollable with IME padding, so the field and button stay reachable above the keyboard.
    Column(
        Modifier.verticalScroll(rememberScrollState()).imePadding().padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each when over KkBlatt lists all three cases without an else branch, so adding a new
            // choice requires a branch in every when of this function.
            val titel = when (blatt) {
                is KkBlatt.Zurueck -> R.string.kk_zurueck_titel
                KkBlatt.Weiche -> R.string.kk_weitergeben
                KkBlatt.Erledigt -> R.string.kk_erledigt_titel
            }
            Text(stringResource(titel), Modifier.weight(1f).semantics { heading() }, color = tinte, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onAbbrechen, modifier = Modifier.heightIn(min = 48.dp), content = `lambda$-1912085890`)
        }
        // For a withdrawal, the sentence depends on whether the client has already read the
        // message and includes the short read day. kurzTag gives an empty day when gelesenAm
        // cannot be read.
        val satz = when (blatt) {
            is KkBlatt.Zurueck -> if (blatt.n.gelesen) {
                stringResource(R.string.kk_zurueck_gelesen, vorname, kurzTag(blatt.n.gelesenAm))
            } else stringResource(R.string.kk_zurueck_ungelesen, vorname)
            KkBlatt.Weiche -> stringResource(R.string.kk_weitergeben_satz)
            KkBlatt.Erledigt -> stringResource(R.string.kk_erledigt_satz, vorname)
        }
        Text(satz, color = tinte, style = MaterialTheme.typography.bodyMedium)
        if (blatt is KkBlatt.Zurueck) Text(stringResource(R.string.kk_zurueck_hinweis), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        val bezeichnung = when (blatt) {
            is KkBlatt.Zurueck -> R.string.kk_zurueck_grund
            KkBlatt.Weiche -> R.string.kk_weitergeben_feld
            // The field label tells the user whether a comment is mandatory for marking done.
            KkBlatt.Erledigt -> if (kommentarPflicht) R.string.kk_erledigt_feld_pflicht else R.string.kk_erledigt_feld
        }
        Blattfeld(wert = feld, onWert = onFeld, bezeichnung = stringResource(bezeichnung))
        // Shown after a done press with a mandatory comment left blank.
        if (fehlt) Meldung(stringResource(R.string.kk_erledigt_feld_fehlt))
        val knopf = when (blatt) {
            is KkBlatt.Zurueck -> R.string.kk_zurueck_knopf
            KkBlatt.Weiche -> R.string.kk_weitergeben_ja
            KkBlatt.Erledigt -> R.string.kk_erledigt_titel
        }
        // The button is disabled while sending. The page's message is repeated below it because
        // the sheet covers the page.
        Hauptknopf(stringResource(knopf), onClick = weiter, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !sendet)
        meldung?.let { Meldung(it) }
    }
}

/** Der Tag eines ISO-Zeitpunkts in der Zeitzone des Geräts; Unlesbares gibt null. */
internal fun tagVon(iso: String?): LocalDate? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull()

/** Ein Tag als Wort: heute, gestern, vorgestern, sonst wie „Fr., 03.07.2026". */
internal fun tagWort(tag: LocalDate, heute: String, gestern: String, vorgestern: String): String =
    when (ChronoUnit.DAYS.between(tag, LocalDate.now())) {
        // Counts the days from tag to today: 0, 1 and 2 give the words, and anything else falls to
        // the German date pattern, including days in the future, which give negative counts.
        0L -> heute
        1L -> gestern
        2L -> vorgestern
        else -> tag.format(DateTimeFormatter.ofPattern("EE, dd.MM.yyyy", DEUTSCH))
    }

/** Der Tag eines ISO-Zeitpunkts kurz, „03.07."; Unlesbares bleibt leer. */
internal fun kurzTag(iso: String?): String = tagVon(iso)?.format(DateTimeFormatter.ofPattern("dd.MM.", DEUTSCH)).orEmpty()

/** Wann zuletzt geschrieben wurde, für eine Listenzeile: heute die Uhrzeit, gestern [gestern], sonst der Tag. */
internal fun wannKurz(iso: String?, gestern: String): String {
    // A null or unreadable timestamp gives an empty string, which callers test before showing a
    // label.
    val tag = tagVon(iso) ?: return ""
    return when (ChronoUnit.DAYS.between(tag, LocalDate.now())) {
        // Today shows the time, yesterday the passed word, and any other day the short date.
        0L -> uhrzeit(iso)
        1L -> gestern
        else -> kurzTag(iso)
    }
}

/** Ein Trenner mit dem Tag zwischen den Einträgen eines Verlaufs. */
@Composable
internal fun Tagestrenner(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(Modifier.weight(1f), color = trennlinie)
        // Marking the day label as a heading lets screen readers jump from day to day.
        Text(text, Modifier.semantics { heading() }, color = tinteLeise, style = MaterialTheme.typography.labelMedium)
        HorizontalDivider(Modifier.weight(1f), color = trennlinie)
    }
}

/** Eine kleine Marke, etwa „Familien-App" oder „§ 8a". */
@Composable
internal fun Chip(text: String) {
    // The 999 dp radius rounds the ends fully at any text length.
    Text(
        text,
        modifier = Modifier.background(famBlauHell, RoundedCornerShape(999.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = famBlauGedrueckt,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Eine Hinweiszeile über dem Verlauf, leise auf dem Grund. */
@Composable
internal fun Hinweiszeile(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(grund).padding(horizontal = 16.dp, vertical = 8.dp),
        color = tinteLeise,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Das Textfeld eines Blatts mit seiner Bezeichnung. */
@Composable
internal fun Blattfeld(wert: String, onWert: (String) -> Unit, bezeichnung: String) {
    // The field starts with three lines and grows to at most six.
    OutlinedTextField(
        value = wert,
        onValueChange = onWert,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(bezeichnung) },
        shape = knopfForm,
        minLines = 3,
        maxLines = 6,
    )
}

/**
 * Eine Nachricht als Blase: eigene rechts in Blau, die des Klienten links, mit [randFarbe] als Rand.
 * Eine zurückgezogene zeigt, wer sie wann zurückzog, den Grund und ob [vorname] sie schon gelesen
 * hatte. Eine eigene, die sich noch zurückziehen lässt, öffnet beim Antippen [oeffneMenue].
 */
@Composable
internal fun KlientBlase(nachricht: KlientEintrag.Nachricht, vorname: String, randFarbe: Color?, oeffneMenue: () -> Unit) {
    val n = nachricht
    // The small corner points to the sender's side: top right for own messages, top left for the
    // client's.
    val form = if (n.ich) RoundedCornerShape(12.dp, 4.dp, 12.dp, 12.dp) else RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp)
    val weg = n.weg
    val zurueckTitel = stringResource(R.string.kk_zurueck_titel)
    Box(Modifier.fillMaxWidth(), contentAlignment = if (n.ich) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (n.ich) famBlauHell else karte, form)
                .border(1.dp, randFarbe ?: kartenlinie, form)
                .then(if (n.ich && n.zurueckziehen && weg == null) Modifier.clickable(onClickLabel = zurueckTitel, onClick = oeffneMenue) else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (n.autor.isNotBlank()) Text(n.autor, color = famBlauGedrueckt, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            // A withdrawn message replaces its text with who withdrew it and when, the reason if
            // one was given, and whether the client had read it.
            if (weg != null) {
                Text(stringResource(R.string.kk_zurueckgezogen, weg.von, kurzTag(weg.am)), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
                if (weg.grund.isNotBlank()) Text("„${weg.grund}“", color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                Text(
                    stringResource(if (weg.warGelesen) R.string.kk_zurueck_war_gelesen else R.string.kk_zurueck_war_ungelesen, vorname),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(n.text, color = tinte, style = MaterialTheme.typography.bodyLarge)
            }
            // The appointment day is shown short, or as the raw string when it cannot be parsed.
            n.terminTag?.let { Text(stringResource(R.string.kk_betrifft_tag, kurzTag(it).ifBlank { it }), color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
            if (n.notiz.isNotBlank()) Text(n.notiz, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            // Read or sent state is shown only on own messages that were not withdrawn.
            val stand = if (n.ich && weg == null) stringResource(if (n.gelesen) R.string.kk_gelesen else R.string.kk_gesendet) else null
            // The time and the state are joined with " · "; a blank time is dropped, so the line
            // may hold only the state.
            Text(
                listOfNotNull(uhrzeit(n.am).ifBlank { null }, stand).joinToString(" · "),
                Modifier.align(Alignment.End),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Eine Rückmeldung des Klienten als Karte: Art, Betreff, Text, Termin und Stand. Solange sie offen
 * ist und [erlaubeAktionen], trägt sie die Knöpfe, die der Server anbietet; [aktion] bekommt deren Wort.
 */
@Composable
internal fun RueckmeldungKarte(r: KlientEintrag.Rueckmeldung, erlaubeAktionen: Boolean, aktion: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(karte, kartenForm).border(1.dp, if (r.offen) famBlau else kartenlinie, kartenForm)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(r.typWort.ifBlank { stringResource(R.string.kk_rueckmeldung) })
            if (r.betreff.isNotBlank()) Text(r.betreff, color = tinte, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
        if (r.text.isNotBlank()) Text(r.text, color = tinte, style = MaterialTheme.typography.bodyMedium)
        if (r.termin.isNotBlank()) Text(stringResource(R.string.kk_betrifft, r.termin), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        if (r.notiz.isNotBlank()) Text(r.notiz, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        // Maps the status: open gives the pending text, "erledigt" and "abgelehnt" get their own
        // words, and any other status is shown as it comes.
        val stand = when {
            r.offen -> stringResource(R.string.kk_rueckmeldung_offen)
            r.status == "erledigt" -> stringResource(R.string.kk_status_erledigt)
            r.status == "abgelehnt" -> stringResource(R.string.kk_status_abgelehnt)
            else -> r.status
        }
        Text(
            listOf(uhrzeit(r.am), stand).filter { it.isNotBlank() }.joinToString(" · "),
            color = if (r.offen) famBlauGedrueckt else tinteLeise,
            style = MaterialTheme.typography.bodySmall,
        )
        // Buttons appear only for an open response that is not read-only while actions are
        // allowed; the page passes !sendet for that.
        if (r.offen && !r.nurLesen && erlaubeAktionen) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The server decides which buttons exist. Known words get labels, unknown ones are
                // shown as they are and still passed to aktion.
                r.knoepfe.forEach { wahl ->
                    val wort = when (wahl) {
                        "zustimmen" -> stringResource(R.string.kk_zustimmen)
                        "ablehnen" -> stringResource(R.string.kk_ablehnen)
                        "absagen" -> stringResource(R.string.kk_termin_absagen)
                        "kenntnis" -> stringResource(R.string.kk_nur_kenntnis)
                        else -> wahl
                    }
                    Zweitknopf(wort, onClick = { aktion(wahl) })
                }
            }
        }
    }
}

/** Ein Vermerk im Verlauf, mittig: wer das Gespräch erledigt, weitergegeben oder wieder geöffnet hat. */
@Composable
internal fun VermerkZeile(v: KlientEintrag.Vermerk) {
    // "erledigt" and "leitung" have their own sentences; any other art is shown as reopened.
    val satz = when (v.art) {
        "erledigt" -> stringResource(R.string.kk_vermerk_erledigt, v.von)
        "leitung" -> stringResource(R.string.kk_vermerk_leitung, v.von)
        else -> stringResource(R.string.kk_vermerk_offen, v.von)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            listOf(satz, uhrzeit(v.am)).filter { it.isNotBlank() }.joinToString(" · "),
            color = tinteLeise,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        if (v.kommentar.isNotBlank()) Text("„${v.kommentar}“", color = tinteLeise, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

/** Die Überschrift über den einzelnen Gesprächen der Klientenliste. */
@Composable
internal fun ZuletztNachgesehen() {
    Abschnitt(stringResource(R.string.kk_zuletzt_nachgesehen))
}

/** Die Ankunft neuer Einträge einer Seite; ohne Anbieter leuchtet nichts auf. */
internal val localAufleuchten = staticCompositionLocalOf<Ankunft?> { null }

/**
 * Lässt die Blase eines eben eingegangenen Eintrags kurz aufleuchten: einmal, wenn die Ankunft aus
 * [localAufleuchten] ihn unter [schluessel] bereithält. null (eigene Einträge) leuchtet nie.
 */
internal fun Modifier.aufleuchten(schluessel: String?, form: Shape): Modifier = composed {
    // The Animatable starts at 0, so the border is invisible. The effect re-runs when the key or
    // the Ankunft changes and flashes only when nimm returns a value for this key.
    val ankunft = localAufleuchten.current
    val licht = remember { Animatable(0f) }
    LaunchedEffect(schluessel, ankunft) {
        if (schluessel != null && ankunft?.nimm(schluessel) != null) {
            // Jumps to full alpha, then fades to 0 over 1.5 seconds.
            licht.snapTo(1f)
            licht.animateTo(0f, tween(1_500))
        }
    }
    // The border is always applied, and its alpha follows the animation; at 0 it cannot be seen.
    border(2.dp, famBlau.copy(alpha = licht.value), form)
}
