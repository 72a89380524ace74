/*
 * Shows the conversation between a professional and a family: a recipient bar (each parent,
 * "einzeln", "zusammen"), a polled list of thread entries with day separators, a compose area, and
 * bottom sheets for release decisions, withdrawal, marking done and picking appointments.
 * KlientFamilieSeite creates every piece of screen state as a MutableState and hands it to plain
 * helper functions, which read and write it from click handlers and coroutines. Server actions
 * take one of two routes. klientFamilieSeiteFamilieTun takes the new thread from the response,
 * while klientFamilieSeiteEinzelTun reloads it through klientFamilieSeiteLaden. Both routes check
 * and set the same sendet flag, so only one request runs at a time.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import de.evmenix.unterwegs.daten.FamilienFaden
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.trennlinie
import kotlinx.coroutines.delay
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ChatTermin
import de.evmenix.unterwegs.daten.ChatTermine
import de.evmenix.unterwegs.daten.FamilienPerson
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextOverflow
import de.evmenix.unterwegs.daten.ElternEintrag
import de.evmenix.unterwegs.daten.FamilienEinzel
import java.time.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.tinteLeise
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.heading
import de.evmenix.unterwegs.ui.theme.tinte
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.PersonTuerkis
import de.evmenix.unterwegs.ui.theme.PersonTuerkisHell
import de.evmenix.unterwegs.ui.theme.PersonViolett
import de.evmenix.unterwegs.ui.theme.PersonViolettHell
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.ui.text.style.TextAlign
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import androidx.compose.foundation.layout.width
import de.evmenix.unterwegs.daten.GelesenVon
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.kartenlinie
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

private fun lambda1Lambda0(m: () -> Unit) {
    return
}

// Sends an action on the family thread unless one is already running; a success text
// goes to satz, an error to meldung, and the client list is refreshed afterwards.
internal fun klientFamilieSeiteFamilieTun(
    scope: CoroutineScope,
    sendet: MutableState<Boolean>,
    meldung: MutableState<String?>,
    satz: MutableState<String?>,
    sitzung: Sitzung,
    faden: MutableState<FamilienFaden?>,
    serverFehler: String,
    nichtGesendet: String,
    pfad: String,
    inhalt: JSONObject,
    danach: () -> Unit = {},
) {
    // The sendet flag is the same object that klientFamilieSeiteEinzelTun checks, so a tap that
    // arrives while any request is running is dropped, not queued.
    if (sendet.value) {
        return
    }
    // The flag is raised before launch so the guard holds even before the coroutine starts.
    // Clearing meldung and satz keeps feedback from the previous action from standing next to the
    // new one.
    sendet.value = true
    meldung.value = null
    satz.value = null
    scope.launch {
        // The result carries a pair of a receipt and an optional new thread; the pair is only
        // there on success.
        val ergebnis = sitzung.klientenFamilieTun(pfad, inhalt)
        val antwort = ergebnis.getOrNull()
        if (antwort != null) {
            val (quittung, neuerFaden) = antwort
            // A response without a thread keeps the one already shown instead of clearing the
            // list.
            if (neuerFaden != null) {
                faden.value = neuerFaden
            }
            // danach runs only when the server accepted, so callers such as
            // klientFamilieSeiteAbschicken clear the compose field only after a real success. A
            // blank success message becomes null, so no success line appears.
            if (quittung.ok) {
                satz.value = quittung.meldung.takeUnless { b -> b.isBlank() }
                danach()
            } else {
                // A rejection with a blank message falls back to serverFehler, so a refused action
                // always shows some error text.
                meldung.value = quittung.meldung.takeUnless { b -> b.isBlank() } ?: serverFehler
            }
            // The client list is refreshed after acceptance and after rejection alike, but not
            // when the request itself failed.
            sitzung.klienten()
        }
        val fehler = ergebnis.exceptionOrNull()
        if (fehler != null) {
            // ohneNetz picks the text: a network problem gives nichtGesendet, anything else gives
            // the passed server error.
            meldung.value = if (ohneNetz(fehler)) nichtGesendet else serverFehler
        }
        // Runs after both the success and the failure branch, so the send buttons become usable
        // again.
        sendet.value = false
    }
}

// Loads the family thread; an error is only shown while no thread has been loaded yet.
internal suspend fun klientFamilieSeiteLaden(
    sitzung: Sitzung,
    gespraech: KlientGespraech,
    faden: MutableState<FamilienFaden?>,
    meldung: MutableState<String?>,
    neu: Boolean = false,
) {
    val fall = gespraech.fall
    // neu is passed straight through; KlientFamilieSeite sets it only for the first fetch of a
    // case.
    val ergebnis = sitzung.klientenFamilie(fall, neu)
    val f = ergebnis.getOrNull()
    if (f != null) {
        // A successful load replaces the whole thread and removes any earlier load error.
        faden.value = f
        meldung.value = null
    }
    val fehler = ergebnis.exceptionOrNull()
    // Once a thread is on screen, later failed polls are ignored, so the last good thread stays
    // visible without an error. Only while nothing has loaded does the error reach ladeFehler.
    if (fehler != null && faden.value == null) {
        // The value is a code read by the empty-state choice in KlientFamilieSeite. "nicht_da"
        // shows the not-found text, and any other non-null value shows the no-network text. An
        // exception without a message still sets a non-null value.
        meldung.value = if (ohneNetz(fehler)) "kein_netz" else fehler.message ?: ""
    }
}

/**
 * Das Gespräch mit einer Familie: oben die Wahl, an wen die Nachricht geht (ein Elternteil, beide
 * einzeln, beide zusammen), darunter der Verlauf mit einem Tagestrenner vor jedem neuen Tag und das
 * Feld mit E-Mail, Terminen und, außerhalb der Kernzeit, dem Grund. Nachrichten an beide werden erst
 * nach einer Rückfrage gesendet. [onErledigt] bekommt die Aktion der Kopfleiste (das Gespräch mit
 * einer Person als erledigt melden), [onKopf] die zweite Titelzeile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KlientFamilieSeite(
    sitzung: Sitzung,
    gespraech: KlientGespraech,
    innen: PaddingValues,
    onErledigt: (() -> Unit) -> Unit,
    onKopf: (String) -> Unit,
) {
    // Keyed on the case, so switching to another case starts with no thread, no load error and no
    // chosen recipient. States remembered without a key, such as the draft text or the mail flag,
    // survive the switch.
    val faden = remember(gespraech.fall) { mutableStateOf<FamilienFaden?>(null) }
    val ladeFehler = remember(gespraech.fall) { mutableStateOf<String?>(null) }
    // Errors from sending and sheet actions. It is kept apart from ladeFehler, which only chooses
    // the empty state of the list.
    val meldung = remember { mutableStateOf<String?>(null) }
    val satz = remember { mutableStateOf<String?>(null) }
    // One flag for every request on this screen. It disables the send buttons, the sheet buttons
    // and the reply actions in the list.
    val sendet = remember { mutableStateOf(false) }
    val eingabe = remember { newTextFieldState() }
    // Recipient code: empty means no choice yet, "p" followed by the person number means one
    // parent, and "einzeln" or "zusammen" mean both parents.
    val an = remember(gespraech.fall) { mutableStateOf("") }
    val begruendung = remember { mutableStateOf("") }
    // True between the first and the second press of the send button when a message goes to both
    // parents.
    val bestaetigt = remember { mutableStateOf(false) }
    val mailAn = remember { mutableStateOf(false) }
    val mailHinweis = remember { mutableStateOf("") }
    // Comma-separated ids of the appointments inserted into the text. It is parsed again on each
    // composition.
    val termineText = remember { mutableStateOf("") }
    val terminHinweis = remember { mutableStateOf<String?>(null) }
    val kurzHinweis = remember { mutableStateOf<String?>(null) }
    // The open bottom sheet, or null when none is open. Every sheet action sets it back to null on
    // success.
    val blatt = remember { mutableStateOf<FamBlatt?>(null) }
    // The appointment reply whose cancellation still waits for confirmation in AbsageDialog.
    val absage = remember { mutableStateOf<KlientEintrag.Rueckmeldung?>(null) }
    // True after a tap on a locked "zusammen" field. It shows the reason line under the recipient
    // bar.
    val zusammenNein = remember { mutableStateOf(false) }
    // The text field and the missing-text flag are shared by all sheets and are reset each time
    // the open sheet changes.
    val antwortFeld = remember { mutableStateOf("") }
    val fehltFeld = remember { mutableStateOf(false) }
    val terminZaehler = remember { mutableIntStateOf(0) }
    // Bumped after every successful send, so the scroll effect runs even when the number of list
    // items has not changed yet.
    val zaehler = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val liste = rememberLazyListState()
    val context = LocalContext.current
    // Strings are resolved here in composition because the helper functions run inside click
    // handlers and coroutines, where stringResource cannot be called.
    val nichtGesendet = stringResource(R.string.nicht_gesendet)
    val serverFehler = stringResource(R.string.fehler_server)
    val sendFehler = stringResource(R.string.fehler_server_sendef)
    val textLeer = stringResource(R.string.kk_erst_schreiben)
    val anFehlt = stringResource(R.string.kf_erst_waehlen)
    val grundFehler = stringResource(R.string.kf_grund_fehlt)
    val heute = stringResource(R.string.heute)
    val gestern = stringResource(R.string.gestern)
    val vorgestern = stringResource(R.string.vorgestern)

    // Der erste Abruf meldet den Faden als gelesen; danach wird alle 20 Sekunden nachgeholt.
    LaunchedEffect(gespraech.fall) {
        // The effect restarts when the case changes and is cancelled when the screen leaves
        // composition; the loop has no other exit.
        klientFamilieSeiteLaden(sitzung, gespraech, faden, ladeFehler, neu = true)
        while (true) {
            // The delay comes before each later load, so the 20 seconds count from the end of the
            // previous load, not at a fixed rate.
            delay(20_000)
            klientFamilieSeiteLaden(sitzung, gespraech, faden, ladeFehler)
        }
    }
    // kopf stays null until the first thread arrives. eltern is then empty, which hides the
    // recipient bar and the compose area.
    val kopf = faden.value?.kopf
    val eltern = kopf?.eltern.orEmpty()
    LaunchedEffect(kopf?.name, kopf?.fallName) {
        // Blank parts are dropped before joining. A name with a blank case name gives only the
        // name, and two parts give "name · case name". The keys make this run only when those two
        // strings change, not on every poll.
        kopf?.let { k -> onKopf(listOf(k.name, k.fallName).filter { it.isNotBlank() }.joinToString(" · ")) }
    }
    // Die Kopfleiste bietet „erledigt" an, sobald eine Person es erlaubt.
    val erledigbar = eltern.filter { it.erledigen }
    // The effect is keyed on the filtered list, so a poll that returns the same people does not
    // register the action again. It hands the header bar a callback that opens the person picker
    // sheet.
    LaunchedEffect(erledigbar) { if (erledigbar.isNotEmpty()) onErledigt { setBlatt(blatt, FamBlatt.ErledigtWahl) } }
    // Ein neues Blatt beginnt mit leerem Feld.
    LaunchedEffect(blatt.value) { antwortFeld.value = ""; fehltFeld.value = false }

    // Recomputed only when the thread state changes. The result mixes LocalDate day separators
    // with the entries, which is why its element type is Any.
    val eintraege = remember(faden.value) {
        buildList {
            var letzterTag: LocalDate? = null
            // Each entry is dated from its own timestamp (ElternEintrag) or from its inner entry
            // (FamilienEinzel).
            faden.value?.eintraege?.forEach { e ->
                val tag = tagVon(if (e is ElternEintrag) e.am else (e as? FamilienEinzel)?.e?.am)
                // A separator is added only when the day differs from the previous dated entry.
                // For entries on Monday, Monday and Tuesday the result is [Monday, e1, e2,
                // Tuesday, e3]. Entries without a readable day add no separator and stay under the
                // previous one.
                if (tag != null && tag != letzterTag) { add(tag); letzterTag = tag }
                add(e)
            }
        }
    }
    // klientLazyContent puts one hint row per person without portal access before the entries, so
    // the last item sits after those rows.
    val ohneZugang = eltern.count { !it.portalAktiv }
    LaunchedEffect(eintraege.size, zaehler.intValue) {
        // For example, one person without access and five mixed items scroll to index 1 + 5 - 1 =
        // 5, the last entry.
        if (eintraege.isNotEmpty()) liste.scrollToItem(ohneZugang + eintraege.size - 1)
    }

    val text = eingabe.value.text
    // Pieces that are not numbers are dropped, so "3, x,7" gives [3, 7].
    val terminIds = termineText.value.split(",").mapNotNull { it.trim().toIntOrNull() }
    val termine = kopf?.termine.orEmpty()
    // The person is matched through the same "p" + number code that EmpfaengerLeiste writes into
    // an. person is null for "einzeln", "zusammen" or no choice.
    val person = eltern.firstOrNull { "p${it.person}" == an.value }
    val beide = an.value == "einzeln" || an.value == "zusammen"
    // For "einzeln" and "zusammen" both parents receive the message. Otherwise it is only the
    // chosen person, or nobody when no choice has been made.
    val empfaenger = if (beide) eltern else listOfNotNull(person)
    // The reason mail is not offered. "zusammen" always blocks mail, and otherwise mail is blocked
    // when no recipient has a usable address. With no recipient chosen there is no reason, and
    // mailEmpfaenger is then empty anyway.
    val mailNein = when {
        an.value == "zusammen" -> stringResource(R.string.kf_mail_nicht_zusammen)
        empfaenger.isNotEmpty() && empfaenger.none { it.emailOk } -> stringResource(R.string.kf_mail_keine_adresse)
        else -> null
    }
    // When mail is blocked nobody gets mail; otherwise only recipients with emailOk do.
    val mailEmpfaenger = if (mailNein == null) empfaenger.filter { it.emailOk } else emptyList()
    // A reason is required only when the header explicitly says the time is outside the core
    // hours. With no header loaded this is false.
    val grundPflicht = kopf?.kernzeit == false
    // These closures capture the current state objects so the sheets can send without knowing
    // them. einzelTun reloads the thread after success, while familieTun takes the thread from the
    // response.
    val einzelTun = { pfad: String, inhalt: JSONObject, danach: () -> Unit ->
        klientFamilieSeiteEinzelTun(
            scope, sendet, meldung, satz, sitzung, serverFehler, gespraech, faden, ladeFehler, nichtGesendet, pfad, inhalt, danach,
        )
    }
    val familieTun = { pfad: String, inhalt: JSONObject, danach: () -> Unit ->
        klientFamilieSeiteFamilieTun(scope, sendet, meldung, satz, sitzung, faden, serverFehler, nichtGesendet, pfad, inhalt, danach)
    }

    // imePadding lifts the compose area above the on-screen keyboard.
    Column(Modifier.fillMaxSize().padding(innen).imePadding()) {
        if (eltern.isNotEmpty()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The field "zusammen" is drawn locked whenever the header carries a reason why
                // writing to both together is not possible.
                EmpfaengerLeiste(eltern, an.value, kopf?.zusammenNein != null) { w ->
                    empfaengerGewaehlt(
                        kopf?.zusammenNein, bestaetigt, satz, meldung, zusammenNein, an, kurzHinweis, text, termine,
                        terminIds, context, eltern, termineText, terminHinweis, eingabe, w,
                    )
                }
            }
        }
        // The reason appears only after a tap on the locked field; empfaengerGewaehlt sets and
        // clears zusammenNein.
        if (zusammenNein.value) kopf?.zusammenNein?.let { Hinweiszeile(stringResource(R.string.kf_satz_zusammen_nein, it)) }
        // The empty-state text is drawn in the same Box as the list, so the list is still composed
        // behind it even when it has no items.
        Box(Modifier.weight(1f).fillMaxWidth().background(flaecheGefuellt)) {
            when {
                // "nicht_da" is checked before the general error. Otherwise every load error would
                // show the no-network text.
                faden.value == null && ladeFehler.value == "nicht_da" -> Leerzustand(stringResource(R.string.kk_nicht_da), modifier = Modifier.padding(16.dp))
                faden.value == null && ladeFehler.value != null -> Leerzustand(stringResource(R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
                // A loaded but empty thread gets its own text, distinct from the load errors
                // above.
                faden.value?.eintraege?.isEmpty() == true -> Leerzustand(stringResource(R.string.kf_leer), modifier = Modifier.padding(16.dp))
            }
            klientFamilieSeiteEintraege(
                liste, eltern, eintraege, heute, gestern, vorgestern, scope, sitzung, serverFehler, gespraech,
                nichtGesendet, sendet, blatt, absage, meldung, satz, faden, ladeFehler,
            )
        }
        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        // The success line is a polite live region, so screen readers announce it without
        // interrupting.
        satz.value?.let { Text(it, Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp).semantics { hoeflichAnsagen() }, color = erledigt, style = MaterialTheme.typography.bodyMedium) }
        // Errors appear under the list as well as inside an open sheet, which shows the same
        // meldung.
        meldung.value?.let { Meldung(it, Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp)) }
        (terminHinweis.value ?: kurzHinweis.value)?.let { Text(it, Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp).hoeflichAngesagt(), color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
        when {
            // kopf.darf decides between the compose area and the read-only notice; while no thread
            // is loaded, neither is shown.
            kopf != null && kopf.darf -> Column(
                Modifier.fillMaxWidth().background(grund).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This question is shown between the two presses of a send to both parents and
                // names the chosen way of sending.
                if (bestaetigt.value) {
                    Text(stringResource(if (an.value == "zusammen") R.string.kf_frage_zusammen else R.string.kf_frage_einzeln), color = tinte, style = MaterialTheme.typography.bodyMedium)
                }
                if (grundPflicht) {
                    OutlinedTextField(
                        value = begruendung.value,
                        onValueChange = { begruendung.value = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.kf_grund)) },
                        supportingText = { Text(stringResource(R.string.kf_grund_unter)) },
                        shape = knopfForm,
                        singleLine = true,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The placeholder names the recipient. Without a choice it falls back to the
                    // neutral text.
                    val titel = when {
                        an.value == "einzeln" -> stringResource(R.string.kf_feld_einzeln)
                        an.value == "zusammen" -> stringResource(R.string.kf_feld_zusammen)
                        person != null -> stringResource(R.string.kk_feld, person.vorname)
                        else -> null
                    }
                    OutlinedTextField(
                        value = eingabe.value,
                        onValueChange = { eingabeGeaendert(context.getString(R.string.kf_termin_eingefuegt), eingabe, bestaetigt, kurzHinweis, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = { EingabeTitel(titel, stringResource(R.string.kf_feld_ohne)) },
                        shape = knopfForm,
                        maxLines = 5,
                    )
                    // The mail toggle receives the blocking reason. With a reason it cannot be
                    // switched on, and its hint line then explains why.
                    briefIconButton(
                        mailNein, mailAn, mailHinweis, stringResource(R.string.kf_mail_name),
                        stringResource(if (mailAn.value) R.string.kf_mail_an else R.string.kf_mail_aus),
                    )
                }
                if (mailHinweis.value.isNotBlank()) Text(mailHinweis.value, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The insert button appears only when at least one appointment fits the
                    // current recipient, the same filter the appointment sheet uses.
                    if (ChatTermine.passende(termine, an.value).isNotEmpty()) {
                        TextButton(onClick = { zeigeTermin(blatt) }, content = ComposableSingletonsKlientFamilieGespraechKt.terminEinfuegenButton)
                    }
                    Spacer(Modifier.weight(1f))
                    // The label goes in order of priority: sending, then the second press of a
                    // send to both, then plain sending. beide is passed as the flag that asks for
                    // a second press.
                    Hauptknopf(
                        stringResource(
                            when {
                                sendet.value -> R.string.wird_gesendet
                                bestaetigt.value -> R.string.kf_ja_senden
                                else -> R.string.senden
                            },
                        ),
                        onClick = {
                            klientFamilieSeiteAbschicken(
                                text, textLeer, anFehlt, grundPflicht, grundFehler, beide, gespraech, mailEmpfaenger,
                                termine, terminIds, meldung, an, begruendung, bestaetigt, satz, mailAn, eingabe, termineText,
                                terminHinweis, zaehler, scope, sendet, sitzung, faden, sendFehler, nichtGesendet,
                            )
                        },
                        enabled = !sendet.value,
                    )
                }
            }
            // With a header but no right to write, a read-only notice replaces the compose area.
            kopf != null -> Text(
                stringResource(R.string.kk_nur_lesen),
                modifier = Modifier.fillMaxWidth().background(grund).padding(16.dp),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // The sheet exists only while blatt is set. Closing it by swipe, by tapping outside or with
    // the cancel button sets blatt back to null.
    blatt.value?.let { b ->
        ModalBottomSheet(onDismissRequest = { schliesseBlatt(blatt) }, containerColor = karte) {
            // onTerminWahl inserts into the current text and ids.
            // klientFamilieSeiteTerminEinfuegen then closes the sheet itself.
            KlientFamilieSeiteSheetContent(
                vonSystemZurueck = { schliesseBlatt(blatt) },
                blatt = b,
                antwortFeld = antwortFeld,
                fehltFeld = fehltFeld,
                personenWahl = erledigbar,
                termine = termine,
                anWahl = an,
                personen = eltern,
                onTerminWahl = terminWeitergeben { t ->
                    klientFamilieSeiteTerminEinfuegen(
                        text, terminIds, textLeer, context, eingabe, termineText, bestaetigt, terminHinweis, meldung,
                        kurzHinweis, blatt, terminZaehler, t,
                    )
                },
                onGespraechWaehlen = { p -> erledigtOeffnen(p, blatt) },
                weiterDisabled = sendet.value,
                meldung = meldung.value,
                weiter = {
                    when (b) {
                        is FamBlatt.Freigabe -> freigabeEntscheiden(b, gespraech, antwortFeld, fehltFeld, blatt, familieTun)
                        is FamBlatt.Zurueck -> zurueckziehen(b, antwortFeld, blatt, einzelTun)
                        is FamBlatt.Erledigt -> erledigtMelden(b, gespraech, antwortFeld, fehltFeld, blatt, einzelTun)
                        // The picker and appointment sheets have their own buttons and never call
                        // weiter, so nothing happens here.
                        FamBlatt.ErledigtWahl, FamBlatt.Termin -> {}
                    }
                },
            )
        }
    }
    // Only the dialog's confirm button sends the cancellation, with an empty follow-up action.
    absage.value?.let { r -> AbsageDialog(r, absage) { pfad, inhalt -> einzelTun(pfad, inhalt) {} } }
}

private fun readFaden3(state: MutableState<FamilienFaden?>): FamilienFaden? {
    return state.value
}

private fun newStringState13(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun newTextFieldState(): MutableState<TextFieldValue> {
    return mutableStateOf(TextFieldValue(""))
}

private fun readString6(state: MutableState<String?>): String? {
    return state.value
}

private fun readTextField10(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun eingabeSetzen(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}


private fun newStringState27(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun readString14(state: MutableState<String?>): String? {
    return state.value
}

private fun termineTextSetzen(state: MutableState<String>, value: String) {
    state.value = value
}


private fun newStringState35(): MutableState<String?> {
    return mutableStateOf<String?>("")
}

private fun readString17(state: MutableState<String?>): String? {
    return state.value
}

private fun terminHinweisSetzen(state: MutableState<String?>, value: String?) {
    state.value = value
}


private fun newBooleanState31(): MutableState<Boolean> {
    return mutableStateOf<Boolean>(false)
}

private fun terminZaehlerLesen(state: MutableIntState): Int {
    return state.intValue
}

private fun terminZaehlerSetzen(state: MutableIntState, value: Int) {
    state.intValue = value
}


private fun mailAnSetzen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun mailAnLesen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readString24(state: MutableState<String?>): String? {
    return state.value
}

private fun kurzHinweisSetzen(state: MutableState<String?>, value: String?) {
    state.value = value
}


private fun grundLesen(state: MutableState<String>): String {
    return state.value
}

private fun grundSetzen(state: MutableState<String>, value: String) {
    state.value = value
}


private fun bestaetigtSetzen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun anLesen(state: MutableState<String>): String {
    return state.value
}

private fun setBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun bestaetigtLesen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readBoolean42(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun meldungLesen(state: MutableState<String?>): String? {
    return state.value
}

private fun meldungSetzen(state: MutableState<String?>, value: String?) {
    state.value = value
}


private fun readString48(state: MutableState<String?>): String? {
    return state.value
}

private fun satzSetzen(state: MutableState<String?>, value: String?) {
    state.value = value
}


private fun sendetLesen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun sendetSetzen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlatt54(state: MutableState<FamBlatt>): FamBlatt {
    return state.value
}

private fun blattSetzen(state: MutableState<FamBlatt?>, value: FamBlatt?) {
    state.value = value
}


private fun readRueckmeldung57(state: MutableState<KlientEintrag.Rueckmeldung>): KlientEintrag.Rueckmeldung {
    return state.value
}

private fun zaehlerLesen(state: MutableIntState): Int {
    return state.intValue
}

private fun zaehlerSetzen(state: MutableIntState, value: Int) {
    state.intValue = value
}


/** Schickt eine einzelne Aktion an [pfad] und lädt danach den Faden neu. */
private fun klientFamilieSeiteEinzelTun(
    scope: CoroutineScope, sendet: MutableState<Boolean>, meldung: MutableState<String?>,
    satz: MutableState<String?>, sitzung: Sitzung, serverFehler: String,
    gespraech: KlientGespraech, faden: MutableState<FamilienFaden?>,
    ladeFehler: MutableState<String?>, nichtGesendet: String,
    pfad: String, inhalt: JSONObject, danach: () -> Unit = {},
) {
    // Same guard as klientFamilieSeiteFamilieTun: all requests share one sendet flag.
    if (sendetLesen(sendet)) return
    sendetSetzen(sendet, true)
    meldungSetzen(meldung, null)
    satzSetzen(satz, null)
    scope.launch {
        // The second part of the result is ignored here. Instead, the thread is reloaded once the
        // receipt has been handled.
        sitzung.klientenTun(pfad, inhalt)
            .onSuccess { (ergebnis, _) ->
                if (ergebnis.ok) {
                    // A blank success message becomes null, so no success line is shown.
                    satzSetzen(satz, ergebnis.meldung.takeUnless { m -> m.isBlank() })
                    danach()
                } else {
                    // A rejection with a blank message falls back to serverFehler.
                    meldungSetzen(meldung, ergebnis.meldung.takeIf { m -> m.isNotBlank() } ?: serverFehler)
                }
                // The reload runs on acceptance and on rejection. Because a thread is already
                // shown, a failure in this reload does not show an error.
                klientFamilieSeiteLaden(sitzung, gespraech, faden, ladeFehler)
                sitzung.klienten()
            }
            .onFailure { meldungSetzen(meldung, if (it.ohneNetz()) nichtGesendet else serverFehler) }
        // Runs after onSuccess or onFailure has finished, including the reload in the success
        // branch, so the buttons stay disabled until the list is fresh.
        sendetSetzen(sendet, false)
    }
}

private fun klientFamilieSeiteLambda76Lambda75(it: FamilienPerson): CharSequence = it.vorname

private fun klientFamilieSeiteLambda80(state: MutableState<String>): String = state.value

/** Prüft die Eingaben und schickt die Nachricht an die Familie ab. */
internal fun klientFamilieSeiteAbschicken(
    text: String, textLeer: String, anFehlt: String, grundPflicht: Boolean, grundFehler: String,
    bestaetigen: Boolean, gespraech: KlientGespraech, mailEmpfaenger: List<FamilienPerson>,
    termine: List<ChatTermin>, terminIds: List<Int>, meldung: MutableState<String?>,
    an: MutableState<String>, grund: MutableState<String>, bestaetigt: MutableState<Boolean>,
    satz: MutableState<String?>, mailAn: MutableState<Boolean>, eingabe: MutableState<TextFieldValue>,
    termineText: MutableState<String>, terminHinweis: MutableState<String?>, zaehler: MutableIntState,
    scope: CoroutineScope, sendet: MutableState<Boolean>, sitzung: Sitzung,
    faden: MutableState<FamilienFaden?>, sendFehler: String, nichtGesendet: String,
) {
    // The trimmed text is both checked and sent, so a text of only spaces counts as empty.
    val trimmed = text.trim()
    // Only the first failing check shows a message, in this order: text, recipient, reason.
    when {
        trimmed.isEmpty() -> meldungSetzen(meldung, textLeer)
        anLesen(an).isEmpty() ->
            meldungSetzen(meldung, anFehlt)
        grundPflicht && grundLesen(grund).isBlank() ->
            meldungSetzen(meldung, grundFehler)
        else -> {
            // The first press of a send to both only switches to the question state. The second
            // press sends. Any edit in the field and any recipient change reset bestaetigt, so a
            // changed message must be confirmed again.
            if (bestaetigen && !bestaetigtLesen(bestaetigt)) {
                // Erst bestätigen lassen, noch nichts abschicken.
                bestaetigtSetzen(bestaetigt, true)
                meldungSetzen(meldung, null)
                satzSetzen(satz, null)
            } else {
                // The case number becomes the request path for klientFamilieSeiteFamilieTun.
                val fall = gespraech.fall.toString()
                // grund is trimmed and sent even when it is not required, so it may be blank. The
                // appointment ids come from ChatTermine.idListe, applied to the final text and the
                // remembered ids.
                val inhalt = JSONObject()
                    .put("an", anLesen(an))
                    .put("text", trimmed)
                    // Die Mail geht nur mit, wenn gewählt und Empfänger vorhanden.
                    .put("mail", mailAnLesen(mailAn) && mailEmpfaenger.isNotEmpty())
                    .put("grund", grundLesen(grund).trim())
                    .put("termine", ChatTermine.idListe(trimmed, termine, terminIds))
                // This call uses the send-specific error text instead of the general server error.
                klientFamilieSeiteFamilieTun(
                    scope, sendet, meldung, satz, sitzung, faden, sendFehler, nichtGesendet,
                    fall, inhalt,
                ) {
                    // This block runs only after the server accepted. It clears the field, the
                    // appointments, the mail flag, the reason and the confirmation, and then bumps
                    // zaehler to scroll to the new entry.
                    eingabeSetzen(eingabe, TextFieldValue(""))
                    termineTextSetzen(termineText, "")
                    terminHinweisSetzen(terminHinweis, null)
                    mailAnSetzen(mailAn, false)
                    grundSetzen(grund, "")
                    bestaetigtSetzen(bestaetigt, false)
                    zaehlerSetzen(zaehler, zaehlerLesen(zaehler) + 1)
                }
            }
        }
    }
}

/** Fügt einen gewählten Termin in den Text ein und merkt sich seine Id. */
internal fun klientFamilieSeiteTerminEinfuegen(
    text: String, terminIds: List<Int>, textLeer: String, context: Context,
    eingabe: MutableState<TextFieldValue>, termineText: MutableState<String>,
    bestaetigt: MutableState<Boolean>, terminHinweis: MutableState<String?>,
    meldung: MutableState<String?>, kurzHinweis: MutableState<String?>,
    blatt: MutableState<FamBlatt?>, terminZaehler: MutableIntState, t: ChatTermin,
) {
    // Checked on the text before insertion. It chooses between the "already there" hint and the
    // "inserted" hint.
    val schonDa = text.contains(t.zeile)
    // The result is capped at 4000 characters, the same limit as typing in eingabeGeaendert, and
    // the cursor moves to the end.
    val neu = ChatTermine.einfuegen(text, t).take(4000)
    eingabeSetzen(eingabe, TextFieldValue(neu, TextRange(neu.length)))
    // Ids are rebuilt from the parsed list, so duplicates are not added. For example, "3" plus id
    // 7 gives "3,7", while inserting 3 again keeps "3".
    if (!terminIds.contains(t.id)) {
        termineTextSetzen(termineText, (terminIds + t.id).joinToString(","))
    }
    // Inserting counts as an edit, so a pending confirmation of a send to both is withdrawn.
    bestaetigtSetzen(bestaetigt, false)
    terminHinweisSetzen(terminHinweis, null)
    // Only the empty-text error is cleared here. Other errors stay visible.
    if (meldungLesen(meldung) == textLeer) {
        meldungSetzen(meldung, null)
    }
    // The hint tells the user whether the appointment line was already in the text.
    kurzHinweisSetzen(
        kurzHinweis,
        context.getString(if (schonDa) R.string.kf_termin_schon else R.string.kf_termin_eingefuegt),
    )
    // The appointment sheet closes after each pick. The counter below is only increased here.
    blattSetzen(blatt, null)
    terminZaehlerSetzen(terminZaehler, terminZaehlerLesen(terminZaehler) + 1)
}

/** Nimmt beim Wechsel des Empfängers Termine heraus, die nicht mehr passen, und erklärt das. */
private fun klientFamilieSeiteTerminWechsel(
    text: String, termine: List<ChatTermin>, terminIds: List<Int>, context: Context,
    familie: List<FamilienPerson>, termineText: MutableState<String>,
    terminHinweis: MutableState<String?>, eingabe: MutableState<TextFieldValue>, wem: String,
) {
    // ChatTermine.wechsel returns the appointments that stay, the ones removed and the adjusted
    // text for the new recipient.
    val wechsel = ChatTermine.wechsel(text, termine, terminIds, wem)
    // The id list is rewritten from the remaining appointments even when nothing was removed.
    termineTextSetzen(termineText, wechsel.bleiben.joinToString(",") { it.id.toString() })
    // With nothing removed, the text stays as it is and any earlier removal hint disappears.
    if (wechsel.raus.isEmpty()) {
        terminHinweisSetzen(terminHinweis, null)
        return
    }
    // The adjusted text replaces the draft, with the cursor at the end.
    eingabeSetzen(eingabe, TextFieldValue(wechsel.text, TextRange(wechsel.text.length)))
    // The name used in the hint: fixed words for both parents, otherwise the first name of the
    // chosen person.
    val wemName = when (wem) {
        "einzeln" -> context.getString(R.string.kf_wem_einzeln)
        "zusammen" -> context.getString(R.string.kf_wem_zusammen)
        else -> familie.firstOrNull { "p" + it.person == wem }?.vorname ?: ""
    }
    // Exactly one removed appointment gives the single form, which uses its raus label when that
    // is not blank. Two or more give the count form, so three removed ones give
    // kf_termin_raus_mehr with 3.
    val termin = wechsel.raus.singleOrNull()
    terminHinweisSetzen(
        terminHinweis,
        when {
            termin != null && termin.raus.isNotBlank() ->
                context.getString(R.string.kf_termin_raus_eins, termin.raus, wemName)
            termin != null -> context.getString(R.string.kf_termin_raus_ohne, wemName)
            else -> context.getString(R.string.kf_termin_raus_mehr, wechsel.raus.size, wemName)
        },
    )
}

private fun klientFamilieSeiteLambda96(state: MutableState<Boolean>): Boolean = state.value

private fun klientFamilieSeiteLambda97(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
private fun klientFamilieSeiteEintraege(liste: LazyListState, familie: List<FamilienPerson>, eintraege: List<Any>, heute: String, gestern: String, vorgestern: String, scope: CoroutineScope, sitzung: Sitzung, serverFehler: String, gespraech: KlientGespraech, nichtGesendet: String, sendet: MutableState<Boolean>, blatt: MutableState<FamBlatt?>, absage: MutableState<KlientEintrag.Rueckmeldung?>, meldung: MutableState<String?>, satz: MutableState<String?>, faden: MutableState<FamilienFaden?>, ladeFehler: MutableState<String?>) {
    // The list uses the state remembered by KlientFamilieSeite, so the scroll effect there moves
    // this list.
    LazyColumn(
                Modifier.fillMaxSize(),
                liste,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                klientLazyContent(familie, eintraege, heute, gestern, vorgestern, scope, sitzung, serverFehler, gespraech, nichtGesendet, sendet, blatt, absage, meldung, satz, faden, ladeFehler)
            }
}

// Inhalt der Familienliste: Hinweise zu Personen ohne Portalzugang, danach Tagestrenner und Eintraege.
private fun LazyListScope.klientLazyContent(
    familie: List<FamilienPerson>, eintraege: List<Any>,
    heute: String, gestern: String, vorgestern: String,
    scope: CoroutineScope, sitzung: Sitzung, serverFehler: String,
    gespraech: KlientGespraech, nichtGesendet: String,
    sendet: MutableState<Boolean>, blatt: MutableState<FamBlatt?>, absage: MutableState<KlientEintrag.Rueckmeldung?>,
    meldung: MutableState<String?>, satz: MutableState<String?>,
    faden: MutableState<FamilienFaden?>, ladeFehler: MutableState<String?>) {
    // Personen ohne Portalzugang bekommen eine Hinweiszeile.
    familie.filter { !it.portalAktiv }.forEach { k ->
        item(key = "z${k.person}") {
            // Each hint row has the key "z" + person number, which stays stable across polls.
            Hinweiszeile(stringResource(R.string.kk_kein_zugang_satz, k.name))
        }
    }

    // Keys get a prefix per kind, so a message and a reply with the same id (for example "n5" and
    // "r5") do not clash. Day separators are keyed by "t" followed by the date.
    items(eintraege.size, key = { i ->
        when (val t = eintraege[i]) {
            is FamilienEinzel -> when (val e = t.e) {
                is KlientEintrag.Nachricht -> "n${e.id}"
                is KlientEintrag.Rueckmeldung -> "r${e.id}"
                is KlientEintrag.Vermerk -> "v${e.id}"
            }
            is ElternEintrag -> "e${t.id}"
            else -> "t$t"
        }
    }) { i ->
        when (val t = eintraege[i]) {
            is LocalDate -> Tagestrenner(tagWort(t, heute, gestern, vorgestern))
            is FamilienEinzel -> {
                // The flag is read inside each item, so the items recompose and lock their actions
                // while a request runs.
                val sendetGerade = sendetLesen(sendet)
                // Remembered per entry. Opening the menu of a message shows the withdraw sheet
                // with that message and the person's first name.
                val aendern = remember(t) {
                    { n: KlientEintrag.Nachricht ->
                        setBlatt(blatt, FamBlatt.Zurueck(n, t.vorname))
                    }
                }
                // The state objects are captured directly, so they need no remember keys; only the
                // plain values are keys.
                val antworten = remember(scope, sitzung, serverFehler, gespraech, nichtGesendet) {
                    { r: KlientEintrag.Rueckmeldung, wahl: String ->
                        // Eine Absage wird erst nachgefragt, alles andere direkt gesendet.
                        if (wahl == "absagen") setRueckmeldung(absage, r)
                        else klientFamilieSeiteEinzelTun(scope, sendet, meldung, satz, sitzung, serverFehler, gespraech,
                            faden, ladeFehler, nichtGesendet,
                            "rueckmeldung/${r.id}",
                            JSONObject().put("aktion", wahl))
                    }
                }
                // FamEinzel allows reply actions only while nothing is being sent.
                FamEinzel(t, familie, !sendetGerade, aendern, antworten)
            }
            is ElternEintrag -> {
                val sendetGerade = sendetLesen(sendet)
                // The decision buttons in the bubble open the release sheet, with true for
                // releasing and false for refusing.
                val beantworten = remember(t) {
                    { zusagen: Boolean -> setBlatt(blatt, FamBlatt.Freigabe(t, zusagen)) }
                }
                // Unlike FamEinzel, ElternBlase takes the raw sending flag and turns it around for
                // its buttons.
                ElternBlase(t, familie, sendetGerade, beantworten)
            }
            else -> {}
        }
    }
}

// Aenderungen werden von Screenreadern hoeflich angesagt.
private fun SemanticsPropertyReceiver.hoeflichAnsagen() {
    // A polite live region lets screen readers announce a change after the current speech ends.
    liveRegion = LiveRegionMode.Polite
}

// "zusammen", wo es nicht geht, zeigt nur den Grund, sonst wird der Empfaenger gewechselt.
private fun empfaengerGewaehlt(
    zusammenGehtNicht: String?, bestaetigt: MutableState<Boolean>, satz: MutableState<String?>,
    meldung: MutableState<String?>, zusammenNein: MutableState<Boolean>, an: MutableState<String>,
    kurzHinweis: MutableState<String?>, text: String, termine: List<ChatTermin>, terminIds: List<Int>,
    context: Context, eltern: List<FamilienPerson>, termineText: MutableState<String>, terminHinweis: MutableState<String?>,
    eingabe: MutableState<TextFieldValue>, w: String) {
    // The confirmation, the confirmation sentence and the message are reset before either branch,
    // so no stale message remains after a new choice.
    bestaetigtSetzen(bestaetigt, false)
    satzSetzen(satz, null)
    meldungSetzen(meldung, null)
    // This only shows the reason when the family cannot be written to together. Otherwise "zusammen"
    // takes the else branch and becomes the recipient like any other choice.
    if (w == "zusammen" && zusammenGehtNicht != null) {
        zusammenNeinSetzen(zusammenNein, true)
    } else {
        anSetzen(an, w)
        // The earlier short hint is cleared before the appointments are checked against the new
        // recipient, so it does not carry over.
        kurzHinweisSetzen(kurzHinweis, null)
        zusammenNeinSetzen(zusammenNein, false)
        // The text and ids passed here come from the last composition, the same values the compose
        // field shows.
        klientFamilieSeiteTerminWechsel(text, termine, terminIds, context, eltern, termineText, terminHinweis, eingabe, w)
    }
}

private fun sucheKuerzen(suche: MutableState<String>, it: String) {
    setSuche(suche, it.take(500))
}

private fun vorname(it: FamilienPerson): CharSequence = it.vorname

private fun setZiel(state: MutableState<String?>, value: String?) { state.value = value }

private fun setFehler(state: MutableState<String?>, value: String?) { state.value = value }

private fun zusammenNeinSetzen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun anSetzen(state: MutableState<String>, value: String) { state.value = value }

private fun setAuswahl(state: MutableState<String?>, value: String?) { state.value = value }

private fun kurzHinweisLesen(state: MutableState<String?>): String? = state.value

private fun setSuche(state: MutableState<String>, value: String) { state.value = value }

private fun setEingabe(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun terminModus(state: MutableState<String>): String = state.value

private fun zeigeEinzel(state: MutableState<Boolean>): Boolean = state.value

// Eingaben werden auf 4000 Zeichen begrenzt; jede Aenderung hebt die Bestaetigung und den Hinweis [vorlage] auf.
private fun eingabeGeaendert(
    vorlage: String?, eingabe: MutableState<TextFieldValue>, bestaetigt: MutableState<Boolean>,
    kurzHinweis: MutableState<String?>, it: TextFieldValue) {
    // Only the text is cut, and the rest of the new value is kept. Pasting 4100 characters keeps
    // the first 4000.
    setEingabe(eingabe, if (it.text.length > 4000) it.copy(text = it.text.take(4000)) else it)
    // Any change resets the confirmation, including a mere cursor move, since the field reports
    // selection changes through the same callback.
    bestaetigtSetzen(bestaetigt, false)
    // Only the hint that equals vorlage is cleared, so typing removes the inserted-appointment
    // hint and leaves the "already there" hint in place.
    if (kurzHinweisLesen(kurzHinweis) == vorlage) {
        kurzHinweisSetzen(kurzHinweis, null)
    }
}

@Composable
private fun EingabeTitel(titel: String?, ersatz: String) {
    // The title is kept to one line with an ellipsis, so a long name cannot grow the placeholder.
    Text(titel ?: ersatz, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
private fun PersonKreis(eltern: List<FamilienPerson>, person: FamilienPerson) {
    // The color follows the person's position in eltern, as in personFarbe.
    Personenkreis(kuerzel(eltern, person), personFarbe(eltern, person.person).stark)
}

@Composable
private fun TerminKreise(eltern: List<FamilienPerson>, wahl: MutableState<String>) {
    // The circles overlap only when the choice is "zusammen".
    Kreise(eltern, terminModus(wahl) == "zusammen")
}

// Pieces of the family conversation screen: the brief icon toggle and a few small helpers
// for semantics and state. Used here, declared elsewhere in this file:
//   private fun readFlag(state: MutableState<Boolean>): Boolean
//   internal fun setFlag(state: MutableState<Boolean>, wert: Boolean) (Abrechnung.4.kt)
//   private fun setBlatt(state: MutableState<FamBlatt>, blatt: FamBlatt?)
//   private fun setText(state: MutableState<String>, s: String?)
private fun readTextState(state: MutableState<String>): String = state.value

private fun setText(state: MutableState<String>, s: String?) {
    // A null reason is stored as an empty string, which hides the mail hint line in
    // KlientFamilieSeite.
    state.value = s.orEmpty()
}

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun zeigeTermin(state: MutableState<FamBlatt?>) {
    // Opens the appointment sheet. Only the appointment sheet is opened through this helper.
    setBlatt(state, FamBlatt.Termin)
}

private fun schliesseBlatt(state: MutableState<FamBlatt?>) {
    // Closing means clearing the sheet state; the effect in KlientFamilieSeite then empties the
    // sheet field.
    setBlatt(state, null)
}

/**
 * Adds a description and keeps the semantics of the children.
 */
private fun Modifier.beschriftet(label: String): Modifier = semantics { contentDescription = label }

/**
 * Replaces the semantics of all children with the single description.
 */
private fun Modifier.nurBeschriftet(label: String): Modifier = clearAndSetSemantics { contentDescription = label }

private fun Modifier.hoeflichAngesagt(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }

@Composable
private fun briefIconButton(
    mailNein: String?,
    mailAn: MutableState<Boolean>,
    mailHinweis: MutableState<String>,
    label: String,
    stateDescription: String,
) {
    // Highlighted only while mail is on and no reason against mail is given
    val aktiv = readFlag(mailAn) && mailNein == null
    // The 48 dp box is the touch target. The 36 dp circle inside it carries the highlight, and the
    // icon is 22 dp.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Switch) {
                // A reason against mail locks the flag, so clicking with one never toggles it, and
                // the highlight stays off since aktiv also requires mailNein == null.
                if (mailNein == null) {
                    setFlag(mailAn, !readFlag(mailAn))
                }
                // Runs on every click, after any toggle, so mailHinweis receives the reason, or
                // null when there is none.
                setText(mailHinweis, mailNein)
            }
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the icon, so only this label and the state below are
                // read aloud.
                contentDescription = label
                // With a reason against mail, TalkBack reads the reason instead of the passed state
                // description.
                this.stateDescription = mailNein ?: stateDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        // The circle is filled only while mail is active.
        Box(
            modifier = Modifier
                .size(36.dp)
                .then(if (aktiv) Modifier.background(famBlauHell, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own; the outer box speaks for it.
            Icon(
                painter = painterResource(R.drawable.ic_brief),
                contentDescription = null,
                tint = if (aktiv) famBlauGedrueckt else tinteLeise,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

// Inhalt des Blatts im Gespraech mit der Familie: Titel, Text und Knoepfe je nach Art des Blatts.
@Composable
private fun KlientFamilieSeiteSheetContent(
    vonSystemZurueck: () -> Unit,
    blatt: FamBlatt,
    antwortFeld: MutableState<String>,
    fehltFeld: MutableState<Boolean>,
    personenWahl: List<FamilienPerson>,
    termine: List<ChatTermin>,
    anWahl: MutableState<String>,
    personen: List<FamilienPerson>,
    onTerminWahl: (ChatTermin) -> Unit,
    onGespraechWaehlen: (FamilienPerson) -> Unit,
    weiterDisabled: Boolean,
    meldung: String?,
    weiter: () -> Unit
) {
    // The content scrolls and moves above the keyboard, so long sheets and the text field stay
    // reachable.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
            .onPreviewKeyEvent(remember<(KeyEvent) -> Boolean> {
                {
                    // Escape closes the sheet. Returning false lets the key event continue to
                    // other handlers.
                    if (it.key == Key.Escape) {
                        vonSystemZurueck()
                    }
                    false
                }
            }),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Titel des Blatts je nach Art.
        val blattTitel = when (blatt) {
            is FamBlatt.Freigabe -> if (blatt.frei) stringResource(
                R.string.kf_weitergeben_an, blatt.z.an
            ) else stringResource(R.string.kf_nicht_freigeben)
            is FamBlatt.Zurueck -> stringResource(R.string.kk_zurueck_titel)
            is FamBlatt.Erledigt -> stringResource(R.string.kk_erledigt_titel)
            // The two sheet types without data have fixed titles.
            FamBlatt.ErledigtWahl -> stringResource(R.string.kf_erledigt_wahl)
            FamBlatt.Termin -> stringResource(R.string.kf_termin_titel)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                blattTitel,
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // The title is marked as a heading for screen readers.
                        heading()
                    }
            )
            // Cancel uses the same close action as the system back gesture.
            TextButton(
                onClick = vonSystemZurueck,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text(stringResource(R.string.app_abbrechen))
            }
        }
        when (blatt) {
            is FamBlatt.Freigabe -> {
                // The sentence names both the sender and the receiver of the message being
                // decided.
                val an = blatt.z.an
                Text(
                    stringResource(
                        if (blatt.frei) R.string.kf_weitergeben_satz else R.string.kf_nicht_satz,
                        blatt.z.von, an
                    ),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Typing clears the missing-text error that freigabeEntscheiden sets when a
                // refusal has no reason.
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = {
                        fehltFeld.value = false
                        antwortFeld.value = it
                    },
                    bezeichnung = if (blatt.frei) {
                        // Releasing asks for an optional comment; refusing asks why.
                        stringResource(R.string.kf_kommentar, blatt.z.von, an)
                    } else {
                        stringResource(R.string.kf_warum_nicht, blatt.z.von)
                    }
                )
                if (fehltFeld.value) {
                    Meldung(
                        stringResource(R.string.kf_warum_fehlt, blatt.z.von)
                    )
                }
                // The button repeats the sheet title and runs freigabeEntscheiden through weiter.
                Hauptknopf(
                    blattTitel,
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !weiterDisabled
                )
            }

            is FamBlatt.Zurueck -> {
                Text(
                    if (blatt.n.gelesen) {
                        stringResource(
                            R.string.kk_zurueck_gelesen, blatt.vorname,
                            kurzTag(blatt.n.gelesenAm)
                        )
                    } else {
                        stringResource(R.string.kk_zurueck_ungelesen, blatt.vorname)
                    },
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    stringResource(R.string.kk_zurueck_hinweis),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Withdrawing has no required text, so this field never touches fehltFeld.
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = { antwortFeld.value = it },
                    bezeichnung = stringResource(R.string.kk_zurueck_grund)
                )
                Hauptknopf(
                    stringResource(R.string.kk_zurueck_knopf),
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !weiterDisabled
                )
            }

            is FamBlatt.Erledigt -> {
                Text(
                    stringResource(R.string.kk_erledigt_satz, blatt.p.vorname),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Typing clears the missing-remark error set by erledigtMelden.
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = {
                        fehltFeld.value = false
                        antwortFeld.value = it
                    },
                    bezeichnung = stringResource(
                        // Pflicht-Schreibung fuer den Klienten.
                        if (blatt.p.kommentarPflicht) {
                            R.string.kk_erledigt_feld_pflicht
                        } else {
                            R.string.kk_erledigt_feld
                        }
                    )
                )
                // Shown only after a send attempt without a remark when the person requires one.
                if (fehltFeld.value) {
                    Meldung(
                        stringResource(R.string.kk_erledigt_feld_fehlt)
                    )
                }
                // The button runs erledigtMelden through weiter.
                Hauptknopf(
                    stringResource(R.string.kk_erledigt_titel),
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !weiterDisabled
                )
            }

            FamBlatt.ErledigtWahl -> {
                // One button per person who allows marking done. A tap replaces this sheet with
                // the done sheet for that person.
                personenWahl.forEach { p ->
                    Zweitknopf(
                        stringResource(R.string.kf_gespraech_mit, p.vorname),
                        onClick = { onGespraechWaehlen(p) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            FamBlatt.Termin -> {
                val wahl = anWahl.value
                // Only appointments that fit the current choice are listed and counted below.
                // Reading anWahl here recomposes the sheet when the choice changes.
                val passend = ChatTermine.passende(termine, wahl)
                // Der Kopf nennt, fuer wen die Termine gelten; ohne Namen bleibt er allgemein.
                val fuer = when {
                    // Both codes for two recipients name both; a "p" code names the matching first
                    // name. A blank or missing name gives null and a general header.
                    wahl == "einzeln" || wahl == "zusammen" -> stringResource(R.string.kf_fuer_beide)
                    wahl.startsWith("p") -> personen
                        .firstOrNull { "p" + it.person == wahl }
                        ?.vorname
                    else -> null
                }?.takeIf { it.isNotBlank() }
                Text(
                    when {
                        // Four sentences are possible. One appointment for a named person uses the
                        // single form with the name, and three with no name use the plural form
                        // with 3.
                        passend.size == 1 && fuer != null -> stringResource(
                            R.string.kf_termin_satz_eins_fuer, fuer
                        )
                        passend.size == 1 -> stringResource(R.string.kf_termin_satz_eins)
                        fuer != null -> stringResource(
                            R.string.kf_termin_satz_mehr_fuer, passend.size, fuer
                        )
                        else -> stringResource(R.string.kf_termin_satz_mehr, passend.size)
                    },
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The list shows the same filtered set the header counts.
                    passend.forEach { t ->
                        // Ohne vollstaendige Lesefelder wird die Kurzzeile ohne
                        // Schlusspunkt angesagt.
                        val ansage = if (t.lang.isNotBlank() && t.tagLang.isNotBlank() && t.zeit.isNotBlank()) {
                            // The spoken text is built from the long fields only when all three
                            // are filled.
                            stringResource(R.string.kf_termin_ansage, t.lang, t.tagLang, t.zeit)
                        } else {
                            stringResource(R.string.kf_termin_ansage_kurz, t.zeile.trimEnd('.'))
                        }
                        // Each tile reads as one button with the spoken text; tapping it inserts
                        // the appointment.
                        TerminKachel(
                            termin = t,
                            ansage = ansage,
                            onTipp = { onTerminWahl(t) }
                        )
                    }
                }
            }

        }
        // Errors from the last action also appear inside the sheet, so they are visible while it
        // covers the screen.
        meldung?.let { Meldung(it) }
    }
}

// The sheet title is announced as a heading
private val alsUeberschrift: SemanticsPropertyReceiver.() -> Unit = { heading() }

// Reason for withdrawing a message, at most 255 characters
private fun zurueckGrundAendern(grund: MutableState<String>, text: String) {
    // A withdrawal reason is cut to 255 characters.
    grund.value = text.take(255)
}

// Remark for a person, at most 2000 characters; typing clears the missing-text hint
private fun vermerkAendern(grund: MutableState<String>, fehlt: MutableState<Boolean>, text: String) {
    // A remark is cut to 2000 characters.
    grund.value = text.take(2000)
    fehlt.value = false
}

// Sentence for a release decision, at most 500 characters; typing clears the missing-text hint
private fun freigabeSatzAendern(grund: MutableState<String>, fehlt: MutableState<Boolean>, text: String) {
    // A release sentence is cut to 500 characters.
    grund.value = text.take(500)
    fehlt.value = false
}

private fun zurueckziehen(
    blatt: FamBlatt,
    grund: MutableState<String>,
    offenesBlatt: MutableState<FamBlatt?>,
    einzelTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    // The cast assumes the open sheet is a withdraw sheet; the call site in KlientFamilieSeite
    // only calls this for FamBlatt.Zurueck.
    val zurueck = blatt as FamBlatt.Zurueck
    // The trimmed reason is sent even when blank, because withdrawing needs none. The sheet closes
    // only after the server accepts.
    einzelTun(
        "nachricht/${zurueck.n.id}/zurueckziehen",
        JSONObject().put("grund", grund.value.trim()),
    ) { offenesBlatt.value = null }
}

// A remark is required only when the person demands one
private fun erledigtMelden(
    blatt: FamBlatt,
    gespraech: KlientGespraech,
    grund: MutableState<String>,
    fehlt: MutableState<Boolean>,
    offenesBlatt: MutableState<FamBlatt?>,
    einzelTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    // Same cast precondition, here for FamBlatt.Erledigt.
    val erledigt = blatt as FamBlatt.Erledigt
    // A remark of only spaces counts as missing when the person requires a remark.
    if (erledigt.p.kommentarPflicht && grund.value.isBlank()) {
        fehlt.value = true
    } else {
        // The path combines the person number and the case; the trimmed remark is sent even when
        // optional and blank.
        einzelTun(
            "${erledigt.p.person}/${gespraech.fall}/vermerk",
            JSONObject().put("art", "erledigt").put("kommentar", grund.value.trim()),
        ) { offenesBlatt.value = null }
    }
}

// Declining a release needs a sentence, granting it does not
private fun freigabeEntscheiden(
    blatt: FamBlatt,
    gespraech: KlientGespraech,
    grund: MutableState<String>,
    fehlt: MutableState<Boolean>,
    offenesBlatt: MutableState<FamBlatt?>,
    familieTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    // Same cast precondition, here for FamBlatt.Freigabe.
    val freigabe = blatt as FamBlatt.Freigabe
    // Refusing with a blank sentence only raises the error flag; releasing never needs a sentence.
    if (!freigabe.frei && grund.value.isBlank()) {
        fehlt.value = true
    } else {
        // This goes through familieTun, so the updated thread comes from the response instead of a
        // reload.
        familieTun(
            "${gespraech.fall}/freigabe/${freigabe.z.id}",
            JSONObject().put("freigeben", freigabe.frei).put("satz", grund.value.trim()),
        ) { offenesBlatt.value = null }
    }
}

/**
 * Wraps the handler in a new lambda that passes the appointment through unchanged.
 */
private fun terminWeitergeben(onTermin: (ChatTermin) -> Unit): (ChatTermin) -> Unit =
    { termin -> onTermin(termin) }

private fun erledigtOeffnen(person: FamilienPerson, offenesBlatt: MutableState<FamBlatt?>) {
    // Replacing the picker sheet with the done sheet also resets the sheet field through the
    // effect in KlientFamilieSeite.
    offenesBlatt.value = FamBlatt.Erledigt(person)
}

// Asks before cancelling an appointment reply
@Composable
private fun AbsageDialog(
    r: KlientEintrag.Rueckmeldung,
    rueckmeldung: MutableState<KlientEintrag.Rueckmeldung?>,
    einzelTun: (String, JSONObject) -> Unit,
) {
    // The dialog is closed before the cancellation is sent. Dismissing by tapping outside sends
    // nothing.
    AlertDialog(
        onDismissRequest = { rueckmeldung.value = null },
        confirmButton = {
            TextButton(onClick = {
                rueckmeldung.value = null
                einzelTun("rueckmeldung/${r.id}", JSONObject().put("aktion", "absagen"))
            }) {
                // Only this button sends the cancellation.
                Text(stringResource(R.string.kk_rueckmeldung_absagen_ja))
            }
        },
        dismissButton = {
            TextButton(onClick = { rueckmeldung.value = null }) {
                Text(stringResource(R.string.kk_abbrechen))
            }
        },
        text = { Text(stringResource(R.string.kk_absage_frage, r.termin)) },
    )
}

// Parses a hex colour; falls back to the given colour if it can't be read
internal fun hexFarbe(hex: String, rueckfall: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrDefault(rueckfall)

/**
 * Familienfarbe einer Person. Die ersten beiden Personen der Liste bekommen
 * je eine kräftige Farbe, alle Weiteren neutral.
 */
fun personFarbe(eltern: List<FamilienPerson>, person: Int): Personfarbe =
    when (eltern.indexOfFirst { it.person == person }) {
        // Colors depend on the person's position in the list. Index 0 gets the first pair and
        // index 1 the second; a person not in the list gives -1 and takes the neutral else case.
        0 -> Personfarbe(PersonTuerkis, PersonTuerkisHell)
        1 -> Personfarbe(PersonViolett, PersonViolettHell)
        else -> Personfarbe(tinteLeise, flaecheGefuellt)
    }

/**
 * Kürzel einer einzelnen Person: der Anfangsbuchstabe, bei gleichem Anfang
 * die ersten zwei Buchstaben des Vornamens.
 */
fun kuerzel(eltern: List<FamilienPerson>, p: FamilienPerson): String {
    // The first name is trimmed, so leading spaces do not change the initial.
    val vorname = p.vorname.trim()
    val anfangsBuchstabe = vorname.take(1)
    // The count includes p itself, so more than one means another person shares the first letter.
    // The comparison ignores case, so "anna" and "Andreas" collide.
    val keinEindeutigerAnfang = eltern.count {
        it.vorname.trim().take(1).equals(anfangsBuchstabe, ignoreCase = true)
    } > 1
    if (keinEindeutigerAnfang) {
        // When the first letter is shared, two letters are used, so Anna and Andreas both become
        // "An", while Anna and Ben become "A" and "B".
        val k = vorname.take(2)
        // Only the first of the two letters is uppercased, so "an" becomes "An".
        return if (k.isEmpty()) k else k.first().uppercase() + k.drop(1)
    }
    return anfangsBuchstabe.uppercase()
}

/** Marken aller Eltern, in der Reihenfolge der Liste. */
internal fun marken(eltern: List<FamilienPerson>): List<Marke> = eltern.map { p ->
    Marke(kuerzel(eltern, p), personFarbe(eltern, p.person).stark)
}

/** Marke einer Person: null, wenn die Person nicht unter den Eltern ist. */
internal fun markeVon(eltern: List<FamilienPerson>, person: Int): Marke? {
    // A person number not in the list gives null, which callers drop with listOfNotNull.
    val p = eltern.firstOrNull { it.person == person } ?: return null
    return Marke(kuerzel(eltern, p), personFarbe(eltern, p.person).stark)
}

/**
 * Personenstreifen an der linken Kante: 3dp breit, volle Höhe, in der Farbe
 * der Person, über den Inhalt gezeichnet.
 */
fun Modifier.personStreifen(farbe: Color, form: Shape): Modifier =
    this.clip(form).drawWithContent {
        // The content is drawn first, so the stripe lies on top of it, and the clip makes the
        // stripe follow the rounded corners.
        drawContent()
        drawRect(farbe, size = Size(3.dp.toPx(), size.height))
    }

/**
 * Termin-Kachel: tippbare Kachel mit optionalem Kurztext und fettem Titel.
 * Farben kommen aus dem Termin, sonst aus festen Rückfallwerten.
 */
@Composable
internal fun TerminKachel(termin: ChatTermin, ansage: String, onTipp: () -> Unit) {
    // Each color comes from the appointment when hexFarbe can parse it; otherwise the fixed
    // fallback is used.
    val bg = hexFarbe(termin.bg, Color(0xFFE3F2FD))
    val rand = hexFarbe(termin.rand, Color(0xFFBBDEFB))
    val fg = hexFarbe(termin.fg, Color(0xFF274690))
    val akzent = hexFarbe(termin.aktiv, Color(0xFF1976D2))
    val form = RoundedCornerShape(9.dp)
    // Kein Ripple: beim Drücken wird der Rand dicker und nimmt die Akzentfarbe an.
    val interaction = remember { MutableInteractionSource() }
    // The pressed state drives the border, replacing the usual ripple.
    val pressed by interaction.collectIsPressedAsState()
    // The border is 2 dp in the accent color while pressed and 1 dp in the edge color otherwise.
    Column(
        Modifier
            .fillMaxWidth().heightIn(min = 48.dp)
            .clip(form).background(bg, form)
            .border(if (pressed) 2.dp else 1.dp, if (pressed) akzent else rand, form)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onTipp)
            // Ein einziger vorlesbarer Text mit Schalter-Rolle statt einzelner Fetzen.
            .clearAndSetSemantics { contentDescription = ansage; role = Role.Button }
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The short label line appears only when it is not blank.
        if (termin.kurz.isNotBlank()) {
            Text(termin.kurz, style = MaterialTheme.typography.labelMedium, color = fg,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A blank word falls back to the full appointment line, shown on at most two lines.
        Text(termin.wort.takeUnless { it.isBlank() } ?: termin.zeile,
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = fg, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Segmentleiste zur Wahl des Empfaengers: je ein Feld pro Elternteil, dazu "einzeln" und
 * "zusammen". Das Feld "zusammen" kann gesperrt angezeigt werden.
 */
@Composable
private fun EmpfaengerLeiste(
    eltern: List<FamilienPerson>,
    an: String,
    gesperrtZusammen: Boolean,
    onWahl: (String) -> Unit,
) {
    // Die Leiste ist eine RadioButton-Gruppe.
    val wer = stringResource(R.string.kf_wer_gruppe)
    // Spoken for a locked field instead of its normal state.
    val gehtNicht = stringResource(R.string.kf_geht_nicht)
    // Gesamtzahl der Felder: je Elternteil eines, dazu "einzeln" und "zusammen".
    val anzahl = eltern.size + 2
    // IntrinsicSize.Min together with fillMaxHeight in each field and separator gives all fields
    // and separators the height of the tallest field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(knopfForm)
            .background(karte)
            .border(1.dp, rand, knopfForm)
            .semantics { contentDescription = wer }
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // Laufende Position des naechsten Feldes in der Leiste.
        var zaehler = 0
        // "einzeln" and "zusammen" share one blue color pair, apart from the per-person colors.
        val einzelnFarbe = Personfarbe(famBlau, famBlauHell)

        @Composable
        fun EmpfaengerFeld(
            wert: String,
            wort: String,
            farbe: Personfarbe,
            gesperrt: Boolean = false,
            kreise: @Composable () -> Unit,
        ) {
            // The index comes from a counter that each field call increments, so fields must be
            // created in the order parents, "einzeln", "zusammen". With two parents the indices
            // are 0 to 3, anzahl is 4, and field 3 gets the rounded right corners.
            val index = zaehler
            zaehler = index + 1
            // A field is selected when the shared recipient code equals its value.
            val ausgewaehlt = an == wert
            // Die Ecken runden sich am Rand der Leiste, innen bleiben sie gerade.
            val shape = RoundedCornerShape(
                topStart = if (index == 0) 10.dp else 0.dp,
                bottomStart = if (index == 0) 10.dp else 0.dp,
                topEnd = if (index == anzahl - 1) 10.dp else 0.dp,
                bottomEnd = if (index == anzahl - 1) 10.dp else 0.dp,
            )
            // The selected field is filled with the light color and outlined in 2 dp of the strong
            // color, using the shape with rounded outer corners.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 48.dp)
                    .then(
                        if (ausgewaehlt) Modifier
                            .background(farbe.hell, shape)
                            .border(2.dp, farbe.stark, shape)
                        else Modifier,
                    )
                    .selectable(
                        selected = ausgewaehlt,
                        role = Role.RadioButton,
                        onClick = { onWahl(wert) },
                    )
                    .then(if (gesperrt) Modifier.semantics { stateDescription = gehtNicht } else Modifier)
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The circles above the label show who the field stands for.
                kreise()
                Text(
                    wort,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (ausgewaehlt) FontWeight.Medium else FontWeight.Normal,
                    color = if (gesperrt) tinteLeise else tinte,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Separators go only between parent fields, then before each of the two fixed fields.
        eltern.forEachIndexed { i, person ->
            if (i > 0) Trenner()
            val farbe = personFarbe(eltern, person.person)
            // The field value uses the same "p" + number code that KlientFamilieSeite matches
            // against.
            EmpfaengerFeld(
                wert = "p${person.person}",
                wort = person.vorname,
                farbe = farbe,
            ) {
                EmpfaengerEintrag(eltern, person, farbe)
            }
        }
        Trenner()
        // A locked "zusammen" field stays selectable; empfaengerGewaehlt decides what a tap on it
        // does.
        EmpfaengerFeld(
            wert = "einzeln",
            wort = stringResource(R.string.kf_beide_einzeln),
            farbe = einzelnFarbe,
        ) {
            EmpfaengerKreise(eltern)
        }
        Trenner()
        EmpfaengerFeld(
            wert = "zusammen",
            wort = stringResource(R.string.kf_beide_zusammen),
            farbe = einzelnFarbe,
            gesperrt = gesperrtZusammen,
        ) {
            EmpfaengerLeisteZusammen(eltern, gesperrtZusammen, an)
        }
    }
}

@Composable
private fun EmpfaengerEintrag(eltern: List<FamilienPerson>, p: FamilienPerson, personfarbe: Personfarbe) {
    // Uses the already computed color so the circle matches its field.
    Personenkreis(kuerzel(eltern, p), personfarbe.stark)
}

/** Kreise der Personen in der Leiste. */
@Composable
private fun EmpfaengerKreise(personen: List<FamilienPerson>) {
    // Separate circles, as for the "einzeln" field.
    Kreise(personen, ueberlappend = false)
}

// --- Empfänger-/Ziel-Auswahl -------------------------------------------------

/** Kreise aller Eltern; blau hinterlegt, wenn das Ziel „zusammen" ist. */
@Composable
private fun EmpfaengerLeisteZusammen(eltern: List<FamilienPerson>, gesperrt: Boolean, ziel: String) {
    // The highlight follows the gesperrt flag, while the background colour is chosen only by
    // comparing ziel with "zusammen".
    Kreise(eltern, ueberlappend = true, gesperrt = gesperrt,
        rand = if (ziel == "zusammen") famBlauHell else karte
    )
}

@Composable
internal fun Trenner() {
    // fillMaxHeight works here because the bar sets an intrinsic height.
    Box(Modifier.fillMaxHeight().width(1.dp).background(rand))
}

/** „Wer an Wen"-Zeile: [Chip] [Kreise vorn] Text [Kreise hinten]; bei rechts rechtsbündig. */
@Composable
internal fun WerAnWen(text: String, rechts: Boolean, chip: String? = null, vorn: List<Marke> = emptyList(), hinten: List<Marke> = emptyList()) {
    // rechts moves the whole line to the end, matching messages drawn on the right.
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, if (rechts) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The optional chip comes before the sender circles.
        if (chip != null) Chip(chip)
        vorn.forEach { Personenkreis(it.kuerzel, it.farbe) }
        // With fill = false the text shrinks only as needed, so the circles after it stay next to
        // it and not at the far edge.
        Text(text, modifier = Modifier.weight(1f, fill = false), color = tinteLeise, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
        if (hinten.isNotEmpty()) {
            val rand = flaecheGefuellt
            // The negative spacing makes the recipient circles overlap; each gets a ring in the
            // surface color to keep them apart.
            Row(horizontalArrangement = Arrangement.spacedBy((-4).dp), verticalAlignment = Alignment.Top) {
                hinten.forEach { m ->
                    Box(Modifier.border(1.5.dp, rand, CircleShape), contentAlignment = Alignment.TopStart) {
                        Personenkreis(m.kuerzel, m.farbe)
                    }
                }
            }
        }
    }
}

/** Lesestatus je Person, durch „ · " getrennt. */
@Composable
internal fun gelesenZeile(list: List<GelesenVon>): String {
    val gelesenUm = stringResource(R.string.kf_gelesen_um)
    val nochNicht = stringResource(R.string.kf_noch_nicht)
    // The formatter is remembered with both strings as keys and is rebuilt only when they change.
    val zeile = remember(gelesenUm, nochNicht) {
        { g: GelesenVon ->
            gelesenZeileEintrag(nochNicht, gelesenUm, g)
        }
    }
    // An entry counts as read when am is non-null; an empty list yields "".
    return list.joinToString(" · ", transform = zeile)
}

/**
 * Eintrag einer Person in der Gelesen-Zeile: Vorname, dann das Wort mit der Zeit des Lesens,
 * oder der Ersatztext, wenn die Person noch nicht gelesen hat.
 */
private fun gelesenZeileEintrag(ohneZeit: String, gelesenWort: String, g: GelesenVon): CharSequence {
    // With a reading time the entry is the word followed by the short time; without one it uses
    // the not-yet text. The first name comes first.
    val zeit = g.am?.let { "$gelesenWort ${kurzZeit(it)}" } ?: ohneZeit
    return "${g.vorname} $zeit"
}

private fun kurzZeit(iso: String): String {
    // A timestamp read as today shows only the clock time. Another day adds the first six
    // characters of the short date and a space, and an unreadable day shows only the time.
    val tag = tagVon(iso)
    val datum = when {
        tag == null -> ""
        tag == java.time.LocalDate.now() -> ""
        else -> kurzTag(iso).take(6) + " "
    }
    return "$datum${uhrzeit(iso)}"
}

@Composable
internal fun FamEinzel(
    e: FamilienEinzel,
    eltern: List<FamilienPerson>,
    rueckmeldungOffen: Boolean,
    oeffneMenue: (KlientEintrag.Nachricht) -> Unit,
    aktion: (KlientEintrag.Rueckmeldung, String) -> Unit,
) {
    // The sender color is used as the border of messages from the family.
    val farbe = personFarbe(eltern, e.person).stark
    val marke = listOfNotNull(markeVon(eltern, e.person))
    when (val eintrag = e.e) {
        is KlientEintrag.Nachricht -> {
            val nachricht = eintrag
            Column {
                // The header line names who wrote to whom. Own messages name the author and the
                // recipient, and family messages name the person writing to the professional.
                val zeile = if (nachricht.ich) {
                    // Ohne Autor steht die Fachkraft allgemein.
                    val ich = nachricht.autor.takeIf { !it.isNullOrBlank() } ?: stringResource(R.string.kf_fachkraft)
                    // A message to both parents uses the "to both separately" form; otherwise the
                    // single person's first name is added.
                    if (e.anBeide) stringResource(R.string.kf_an_beide_einzeln, ich) else stringResource(R.string.kf_an_person, ich, e.vorname)
                } else {
                    stringResource(R.string.kf_an_fachkraft, e.vorname)
                }
                // Fremde Nachrichten markieren den Absender, eigene die Empfänger.
                val autorMarken = if (nachricht.ich) emptyList() else marke
                val empfaengerMarken = if (!nachricht.ich) emptyList() else if (e.anBeide) marken(eltern) else marke
                WerAnWen(zeile, nachricht.ich, vorn = autorMarken, hinten = empfaengerMarken)
                // An beide: erst gelesen, wenn jede Person sie gelesen hat.
                val anzeige = if (e.anBeide) {
                    // For a message to both, it shows as read only once every entry in gelesenJe
                    // has a time, and an empty gelesenJe also counts as read; the line below the
                    // bubble shows who has read it. The author is cleared because the header line
                    // above already names them.
                    nachricht.copy(autor = "", gelesen = e.gelesenJe.all { it.am != null })
                } else {
                    nachricht.copy(autor = "")
                }
                // Own messages get no colored border; family messages get the sender color.
                KlientBlase(
                    nachricht = anzeige, vorname = e.vorname, randFarbe = if (nachricht.ich) null else farbe,
                    oeffneMenue = { oeffneMenue(eintrag) },
                )
                // An beide: wer die Nachricht schon gelesen hat, steht unter der Blase.
                if (e.anBeide && e.gelesenJe.isNotEmpty()) {
                    Text(gelesenZeile(e.gelesenJe), color = tinteLeise, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth().padding(end = 4.dp))
                }
            }
        }
        is KlientEintrag.Rueckmeldung -> {
            Column {
                WerAnWen(stringResource(R.string.kf_an_fachkraft, e.vorname), false, vorn = marke)
                // Reply actions are offered only while nothing is being sent.
                RueckmeldungKarte(eintrag, erlaubeAktionen = rueckmeldungOffen, aktion = { aktion(eintrag, it) })
            }
        }
        is KlientEintrag.Vermerk -> {
            Column {
                // A note entry is headed as a conversation with the person, marked with their
                // circle.
                WerAnWen(stringResource(R.string.kf_gespraech_mit, e.vorname), false, vorn = marke)
                VermerkZeile(eintrag)
            }
        }
    }
}

@Composable
internal fun ElternBlase(
    eintrag: ElternEintrag,
    eltern: List<FamilienPerson>,
    sendet: Boolean,
    onEntscheiden: (Boolean) -> Unit,
) {
    val kopf = stringResource(R.string.kf_eltern_untereinander)
    // Messages from the professional are labeled as going to both together; parent messages name
    // sender and receiver.
    val anWen = if (eintrag.fachkraft) stringResource(R.string.kf_an_beide_zusammen, eintrag.von) else stringResource(R.string.kf_an_person, eintrag.von, eintrag.an)

    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        // Marke der Person mit diesem Namen, falls es sie gibt
        fun nach(name: String): Marke? = marken(eltern).getOrNull(eltern.indexOfFirst { it.name == name })

        // The sender circle is found by full name through a local helper. An unknown name gives
        // index -1, and getOrNull turns that into null, so no circle or stripe is drawn.
        val marke = nach(eintrag.von)
        // Linie direkt ueber der Blase: wer sendet -> an wen
        WerAnWen(anWen, eintrag.fachkraft, kopf, if (eintrag.fachkraft) emptyList() else listOfNotNull(marke), if (eintrag.fachkraft) marken(eltern) else listOfNotNull(nach(eintrag.an)))

        // Bubbles with decision buttons take the full width; others take 85 percent, leaving room
        // on the opposite side.
        val eintragBreite = if (eintrag.entscheiden) 1f else 0.85f
        // The sharp corner sits on the sender side: top end for the professional, top start for a
        // parent.
        val blasenForm = if (eintrag.fachkraft) RoundedCornerShape(12.dp, 4.dp, 12.dp, 12.dp) else RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp)
        // Messages from the professional sit on the right, messages from parents on the left.
        val ausrichtung = if (eintrag.fachkraft) Alignment.CenterEnd else Alignment.CenterStart
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = ausrichtung,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(eintragBreite),
                contentAlignment = ausrichtung,
            ) {
                // Only parent messages get a highlight key. The border turns blue while a message
                // waits for a decision, and parent messages carry the sender stripe.
                Column(
                    modifier = Modifier.then(if (eintrag.entscheiden) Modifier.fillMaxWidth() else Modifier).aufleuchten(if (eintrag.fachkraft) null else "e${eintrag.id}", blasenForm).background(if (eintrag.fachkraft) famBlauHell else karte, blasenForm).then(if (eintrag.fachkraft) Modifier else Modifier.border(1.dp, if (eintrag.stand == "wartet") famBlau else kartenlinie, blasenForm)).then(
                        // Eltern-Nachrichten tragen die Farbe des
                        // Absenders; die Fachkraft bleibt blau.
                        if (!eintrag.fachkraft && marke != null) Modifier.personStreifen(marke.farbe, blasenForm)
                        else Modifier
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Text and file name are each shown only when not blank, so a file-only
                    // message shows just the file line.
                    if (eintrag.text.isNotBlank()) {
                        Text(text = eintrag.text, style = MaterialTheme.typography.bodyLarge, color = tinte)
                    }
                    if (eintrag.datei.isNotBlank()) {
                        Text(stringResource(R.string.kf_datei, eintrag.datei), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }

                    // Three states add a status line; any other value adds nothing.
                    when (eintrag.stand) {
                        "stopp" -> Text(stringResource(R.string.kf_stopp, eintrag.grund, eintrag.an), style = MaterialTheme.typography.bodySmall, color = fehler)
                        "wartet" -> Text(stringResource(R.string.kf_wartet, eintrag.an), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = famBlauGedrueckt)
                        "nicht_weitergegeben" -> Text(stringResource(R.string.kf_nicht_weitergegeben) + (if (eintrag.grund.isNotBlank()) ": „${eintrag.grund}“" else ""), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }
                    // For the professional's messages, grund holds the reason given outside the
                    // core hours.
                    if (eintrag.fachkraft && eintrag.grund.isNotBlank()) {
                        Text(stringResource(R.string.kf_ausserhalb, eintrag.grund), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }
                    if (eintrag.kommentar.isNotBlank()) {
                        Text(stringResource(R.string.kf_kommentar_beide, eintrag.kommentar), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
                    }

                    // Uhrzeit; bei Fachkraft-Nachrichten dazu, wer sie
                    // schon gelesen hat.
                    val gelesen = if (eintrag.fachkraft && eintrag.gelesenJe.isNotEmpty()) {
                        gelesenZeile(eintrag.gelesenJe)
                    } else null
                    // Time and read line are joined with the same separator as the read line
                    // itself.
                    Text(
                        listOfNotNull(uhrzeit(eintrag.am), gelesen).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = tinteLeise,
                        modifier = Modifier.align(Alignment.End),
                    )

                    // The decision buttons appear only when this entry needs a decision. The
                    // bubble is full width in that case.
                    if (eintrag.entscheiden) {
                        Column(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Both buttons are disabled while any request is running.
                            Hauptknopf(stringResource(R.string.kf_weitergeben_an, eintrag.an), onClick = { onEntscheiden(true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !sendet)
                            Zweitknopf(stringResource(R.string.kf_nicht_freigeben), onClick = { onEntscheiden(false) }, modifier = Modifier.fillMaxWidth(), enabled = !sendet)
                        }
                    }
                }
            }
        }
    }
}

// Small helper functions that apply lambda results to state, find a family member's marker,
// and read a flag.

private fun findMarkeByVorname(list: List<FamilienPerson>, vorname: String): Marke? = list.firstOrNull { it.vorname == vorname }?.let { markeVon(list, it.person) }

private fun invokeTrue(function: (Boolean) -> Unit) { function(true) }

private fun invokeFalse(function: (Boolean) -> Unit) { function(false) }

private fun setFaden(state: MutableState<FamilienFaden>, faden: FamilienFaden) { state.value = faden }

private fun setSearchText(state: MutableState<String>, s: String) { state.value = s }

private fun setTextField(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun setNote(state: MutableState<String>, s: String) { state.value = s }

internal fun setTitle(state: MutableState<String>, s: String) { state.value = s }

internal fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setFilter(state: MutableState<String>, s: String) { state.value = s }

private fun setQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setComment(state: MutableState<String>, s: String) { state.value = s }

private fun setLabel(state: MutableState<String>, s: String) { state.value = s }

private fun setHint(state: MutableState<String>, s: String) { state.value = s }

internal fun setBlatt(state: MutableState<FamBlatt?>, blatt: FamBlatt?) { state.value = blatt }

internal fun setRueckmeldung(state: MutableState<KlientEintrag.Rueckmeldung?>, rueckmeldung: KlientEintrag.Rueckmeldung) { state.value = rueckmeldung }

private fun setPageIndex(state: MutableIntState, i: Int) { state.intValue = i }

// Unregisters the handler again when the effect leaves the composition.
private fun disposeEffect(function: ((() -> Unit)?) -> Unit, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { function(null) }

private fun setStatus(state: MutableState<String>, s: String) { state.value = s }

private fun setDraft(state: MutableState<String>, s: String) { state.value = s }

/**
 * Accepts any State, so the MutableState passed in briefIconButton fits.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value

// A single family circle showing a person's initials; a locked circle is drawn muted with a border.
@Composable
fun Personenkreis(kuerzel: String, farbe: Color, gesperrt: Boolean = false) =
    Box(
        modifier = Modifier
            .size(20.dp)
            .background(if (gesperrt) karte else farbe, CircleShape)
            .then(
                if (gesperrt) {
                    // A locked circle has the surface fill and a muted ring instead of the person
                    // color.
                    Modifier.border(1.dp, tinteLeise, CircleShape)
                } else {
                    Modifier
                },
            )
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Two-letter initials use a smaller font so they fit the 20 dp circle.
        Text(
            kuerzel,
            color = if (gesperrt) tinteLeise else Color.White,
            fontSize = if (kuerzel.length > 1) 9.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }

// A row of family circles; overlapping circles get a border in the given edge colour.
@Composable
internal fun Kreise(
    eltern: List<FamilienPerson>,
    ueberlappend: Boolean,
    gesperrt: Boolean = false,
    rand: Color = karte,
) {
    // Overlapping rows use negative spacing; separate rows keep 3 dp between circles.
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (ueberlappend) (-4).dp else 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // marken keeps list order, so the colors match personFarbe positions.
        for (marke in marken(eltern)) {
            Box(
                Modifier.then(
                    if (ueberlappend) Modifier.border(1.5.dp, rand, CircleShape) else Modifier,
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The locked flag is passed to every circle, so all circles in the row are muted
                // together.
                Personenkreis(marke.kuerzel, marke.farbe, gesperrt)
            }
        }
    }
}
