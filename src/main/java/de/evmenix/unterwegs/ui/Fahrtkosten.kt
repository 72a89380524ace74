/*
 * Shows a month of travel costs from the session's page JSON, or the last stored page when
 * offline, along with trips still queued on the phone, appointments that have no trip yet, and a
 * form for a new trip. The screen owns all state as MutableState objects and hands them to
 * fahrtkostenSeiteLaden, which fills them; a LaunchedEffect keyed on the month and a reload
 * counter runs it again. Receipts picked through BelegWahl are written to cache files by
 * quittungMerken, and their paths are kept in the form. gemerkteQuittung reads them back and
 * deletes them at submit time. BelegWahl is driven by a shared callback slot: whoever sets
 * belegZiel opens the dialog and receives the picked receipt.
 */
package de.evmenix.unterwegs.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Beleg
import de.evmenix.unterwegs.daten.Belege
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Wartend
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.fehler as fehlerRot
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Private to this file, so it cannot clash with the other laden functions. Each argument goes to
 * fahrtkostenSeiteLaden unchanged and in the same order.
 */
private suspend fun laden(
    sitzung: Sitzung, laedt: MutableState<Boolean>, monat: MutableState<String>,
    angekommenEins: String, angekommenMehr: String, seite: MutableState<JSONObject?>,
    fehler: MutableState<String?>, ohneNetzSeit: MutableState<Long?>,
    satz: MutableState<String?>, keinNetz: String, serverFehler: String,
    post: MutableState<List<Wartend>>, wartend: MutableState<Int>,
) = fahrtkostenSeiteLaden(sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit, satz, keinNetz, serverFehler, post, wartend)

/** Lädt die Fahrtkosten-Seite neu. */
internal suspend fun seiteNeuLaden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    monat: MutableState<String>,
    angekommenEins: String,
    angekommenMehr: String,
    seite: MutableState<JSONObject?>,
    fehler: MutableState<String?>,
    ohneNetzSeit: MutableState<Long?>,
    satz: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    post: MutableState<List<Wartend>>,
    wartend: MutableState<Int>,
) {
    // Forwards every argument unchanged and in the same order to laden; this function adds no
    // behaviour of its own.
    laden(
        sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit,
        satz, keinNetz, serverFehler, post, wartend
    )
}

/**
 * Schickt zuerst, was noch in der Fahrtpost auf dem Handy liegt, und lädt dann die Seite des
 * Monats (leer: der laufende). Ohne Netz bleibt die zuletzt gemerkte Seite mit ihrem Stand stehen.
 */
internal suspend fun fahrtkostenSeiteLaden(
    sitzung: Sitzung, laedt: MutableState<Boolean>, monat: MutableState<String>,
    angekommenEins: String, angekommenMehr: String, seite: MutableState<JSONObject?>,
    fehler: MutableState<String?>, ohneNetzSeit: MutableState<Long?>,
    satz: MutableState<String?>, keinNetz: String, serverFehler: String,
    post: MutableState<List<Wartend>>, wartend: MutableState<Int>,
) {
    // Set first so the pull-to-refresh spinner shows during both the sending and the reading
    // below; it is cleared only at the end.
    laedt.value = true
    // Queued trips go out before the page is read. The count drives the message: 1 picks the
    // singular text, and 3 formats angekommenMehr with 3. With 0, satz keeps whatever message it
    // already held.
    val angekommen = sitzung.fahrtpostSenden()
    if (angekommen == 1) satz.value = angekommenEins
    else if (angekommen > 1) satz.value = String.format(angekommenMehr, angekommen)
    // An empty month reads "fahrtkosten", meaning the current month. A month value M reads
    // "fahrtkosten?monat=M", where M is the "wert" of a month button or the month key passed back
    // after a submit.
    sitzung.lesen("fahrtkosten" + if (monat.value.isEmpty()) "" else "?monat=${monat.value}")
        .onSuccess {
            seite.value = it
            fehler.value = null
            ohneNetzSeit.value = null
            // Each successful page is stored so the offline branch below can show it later.
            sitzung.fahrtSeiteMerken(it)
        }.onFailure {
            // Only a network failure falls back to the stored page. A server error never does, and
            // it always ends in serverFehler.
            val gemerkt = if (it.ohneNetz()) sitzung.fahrtSeite() else null
            if (gemerkt != null) {
                seite.value = gemerkt.first
                // The pair's second value is kept as the offline-since time; FahrtkostenUebersicht
                // formats it as epoch milliseconds.
                ohneNetzSeit.value = gemerkt.second
                // With a stored page there is no error text. The overview shows the offline notice
                // instead.
                fehler.value = null
            } else fehler.value = if (it.ohneNetz()) keinNetz else serverFehler
        }
    // The queue and the waiting-receipt count are refreshed whether the read succeeded or failed.
    post.value = sitzung.fahrtenWartend()
    wartend.value = sitzung.bonsWartend()
    laedt.value = false
}

/**
 * Legt einen Beleg als Datei im Cache ab, bis er gesendet wird, und gibt ihren Pfad zurück:
 * PDFs enden auf .pdf, alles andere auf .jpg.
 */
internal fun quittungMerken(kontext: Context, beleg: Beleg): String {
    val ordner = File(kontext.cacheDir, "quittungen").apply { mkdirs() }
    // A random UUID name keeps several receipts from colliding. The extension is the only record
    // of the type: application/pdf gets .pdf, and every other mime gets .jpg.
    val datei = File(ordner, "${UUID.randomUUID()}.${if (beleg.mime == "application/pdf") "pdf" else "jpg"}")
    datei.writeBytes(beleg.bytes)
    return datei.path
}

/** Liest eine mit [quittungMerken] abgelegte Quittung wieder ein und löscht die Datei; fehlt sie, null. */
private fun gemerkteQuittung(pfad: String): Beleg? {
    val datei = File(pfad)
    // A path whose file is already gone yields null; the submit path drops such entries with
    // mapNotNull.
    if (!datei.isFile) return null
    // The type is recovered from the extension alone, so anything stored as .jpg comes back as
    // image/jpeg.
    val pdf = datei.name.endsWith(".pdf")
    // The file is deleted after it is read, so each stored receipt can be turned into a Beleg only
    // once.
    return Beleg(
        datei.readBytes(),
        if (pdf) "Quittung.pdf" else "Quittung.jpg",
        if (pdf) "application/pdf" else "image/jpeg",
    ).also { datei.delete() }
}

/** Tag als TT.MM.JJJJ; anderes ergibt null. */
internal fun tagAusText(text: String): LocalDate? =
    runCatching { LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("d.M.uuuu")) }.getOrNull()

/** Ein Betrag oder eine Strecke mit Komma oder Punkt; anderes oder nicht über 0 ergibt null. */
internal fun betragAusText(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }

/**
 * These formatters zero-pad day and month. tagAusText accepts unpadded input, so text written with
 * TT_MM_JJJJ always parses back.
 */
private val TT_MM = DateTimeFormatter.ofPattern("dd.MM.")
private val TT_MM_JJJJ = DateTimeFormatter.ofPattern("dd.MM.uuuu")

/** Der weiße Kasten der Geld-Seiten. */
@Composable
internal fun GeldKarte(inhalt: @Composable ColumnScope.() -> Unit) {
    // Every money card shares this background, border and 14 dp padding, and its children are
    // spaced 6 dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = inhalt,
    )
}

/**
 * Die Wahl „Fotografieren“ oder „Datei wählen“ für einen Beleg. Solange [ziel] gesetzt ist, steht
 * der Dialog offen; der gelesene Beleg geht an das Ziel, das beim Wählen galt. Das Foto landet über
 * den FileProvider in der App-Ablage; ohne Kamera-Erlaubnis wird sie erst erfragt.
 */
@Composable
internal fun BelegWahl(ziel: MutableState<((Beleg) -> Unit)?>, onFehler: (String) -> Unit) {
    val kontext = LocalContext.current
    // Holds the target between launching the camera, permission request or file picker and their
    // result; ziel itself is cleared as soon as a choice is made.
    var wartet by remember { mutableStateOf<((Beleg) -> Unit)?>(null) }
    // The camera output path is saveable so the result callback can still find the file if the
    // activity is recreated while the camera app is open.
    var kameraDatei by rememberSaveable { mutableStateOf<String?>(null) }
    val unlesbar = stringResource(R.string.hg_bon_unlesbar)
    val verwehrt = stringResource(R.string.hg_kamera_verwehrt)
    val keineKamera = stringResource(R.string.hg_keine_kamera)
    // The target is read and cleared before use, so a later result cannot reach a stale target. A
    // null receipt reports hg_bon_unlesbar instead.
    val fertig: (Beleg?) -> Unit = { beleg ->
        val an = wartet
        wartet = null
        if (beleg == null) onFehler(unlesbar) else an?.invoke(beleg)
    }
    // When no photo is taken, the prepared file is deleted and the target dropped. When a photo is
    // taken, the file is handed to Belege.ausKamera, and fertig handles a null result.
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { gemacht ->
        val datei = kameraDatei?.let(::File)
        kameraDatei = null
        if (gemacht && datei != null) fertig(Belege.ausKamera(datei)) else { datei?.delete(); wartet = null }
    }
    // The path is stored before launch because the result callback reads it. If no activity
    // handles the capture intent, the file is removed and keineKamera is reported.
    val knipsen = {
        val (datei, uri) = Belege.kameraZiel(kontext)
        kameraDatei = datei.path
        try {
            kamera.launch(uri)
        } catch (_: ActivityNotFoundException) {
            datei.delete()
            wartet = null
            onFehler(keineKamera)
        }
    }
    // A granted permission continues straight into the capture. A refusal drops the target and
    // reports verwehrt.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ja ->
        if (ja) knipsen() else { wartet = null; onFehler(verwehrt) }
    }
    // Cancelling the picker gives a null uri, which only drops the target.
    val datei = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) fertig(Belege.ausDatei(kontext, uri)) else wartet = null
    }
    // The dialog is open exactly while some caller has put a target into ziel.
    if (ziel.value != null) {
        // The target moves into wartet before ziel is cleared, which closes the dialog, and before
        // los launches anything. Any result callback then finds the target that applied at the
        // moment of choosing.
        val waehlen = { los: () -> Unit -> wartet = ziel.value; ziel.value = null; los() }
        AlertDialog(
            onDismissRequest = { ziel.value = null },
            title = quittungAnhaengen,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Zweitknopf(stringResource(R.string.hg_fotografieren), {
                        waehlen {
                            // With the camera permission already granted, capture starts at once;
                            // otherwise the permission request runs first and continues in its
                            // callback.
                            if (ContextCompat.checkSelfPermission(kontext, android.Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                            ) knipsen() else erlaubnis.launch(android.Manifest.permission.CAMERA)
                        }
                    }, Modifier.fillMaxWidth())
                    Zweitknopf(stringResource(R.string.hg_datei_waehlen), {
                        // The picker offers only images and PDFs, which matches the two types
                        // quittungMerken distinguishes.
                        waehlen { datei.launch(arrayOf("image/*", "application/pdf")) }
                    }, Modifier.fillMaxWidth())
                }
            },
            confirmButton = leer,
            dismissButton = { TextButton(onClick = { ziel.value = null }, content = anhaengenAbbrechen) },
        )
    }
}

/** Die Eingaben einer neuen Fahrt, wahlweise zu einem offenen Termin der Seite. */
private class FahrtEingabe(offen: JSONObject?, von: String) {
    /**
     * Without an appointment, the value is 0; with one that lacks "termin", optInt also gives 0.
     * The value is sent unchanged in the submit body.
     */
    val termin = offen?.optInt("termin") ?: 0
    val terminTitel = offen?.optNonBlankString("titel")
    /**
     * An appointment's "tag" is parsed as an ISO date; without one, today is used. Either way the
     * field starts as dd.MM.uuuu text that tagAusText accepts.
     */
    val tag = mutableStateOf((offen?.optNonBlankString("tag")?.let(LocalDate::parse) ?: LocalDate.now()).format(TT_MM_JJJJ))
    val art = mutableStateOf("wagen")
    val von = mutableStateOf(von)
    /**
     * The destination starts as the appointment's "anschrift", or empty.
     */
    val nach = mutableStateOf(offen?.optNonBlankString("anschrift") ?: "")
    val einfach = mutableStateOf(false)
    val km = mutableStateOf("")
    val preis = mutableStateOf("")
    /**
     * The purpose starts as the appointment title. angefangen compares against this, so only edits
     * count as started input.
     */
    val zweck = mutableStateOf(terminTitel ?: "")
    val parken = mutableStateOf("")
    /**
     * Newline-joined cache paths of the attached receipts; "" means none. Blank lines are filtered
     * wherever the list is read.
     */
    val quittungen = mutableStateOf("")
    /**
     * Path of the single parking receipt, or null when none is attached.
     */
    val parkschein = mutableStateOf<String?>(null)
    /**
     * An empty string means no validation error; it is not null.
     */
    val fehler = mutableStateOf("")
    /**
     * Set at submit and passed to fahrtAbschicken; while true, the submit button is disabled.
     */
    val speichert = mutableStateOf(false)
    /**
     * True while a distance lookup runs; it disables the distance button so a second tap cannot
     * start another.
     */
    val rechnet = mutableStateOf(false)
    val entfernungSatz = mutableStateOf<String?>(null)

    /** Ob schon etwas eingetragen ist, das beim Abbrechen verloren ginge. */
    fun angefangen() = km.value.isNotBlank() || preis.value.isNotBlank() || parken.value.isNotBlank() ||
        quittungen.value.isNotEmpty() || parkschein.value != null || zweck.value != (terminTitel ?: "")

    /** Löscht die angehängten Quittungen. */
    fun quittungenWeg() {
        (quittungen.value.lines() + listOfNotNull(parkschein.value)).filter { it.isNotEmpty() }.forEach { File(it).delete() }
    }
}

/**
 * Fahrtkosten: die Fahrten eines Monats mit ihren Quittungen, Termine, zu denen noch eine Fahrt
 * fehlt, und was auf dem Handy auf Netz wartet. Eine neue Fahrt geht mit Quittungen ein; ohne Netz
 * bleibt sie in der Fahrtpost und geht später raus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FahrtkostenSeite(sitzung: Sitzung, innen: PaddingValues) {
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, not saveable: a recreated screen starts over with the current month and no
    // form.
    val laedt = remember { mutableStateOf(false) }
    val monat = remember { mutableStateOf("") }
    val seite = remember { mutableStateOf<JSONObject?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val ohneNetzSeit = remember { mutableStateOf<Long?>(null) }
    val satz = remember { mutableStateOf<String?>(null) }
    val post = remember { mutableStateOf(emptyList<Wartend>()) }
    val wartend = remember { mutableStateOf(0) }
    val belegZiel = remember { mutableStateOf<((Beleg) -> Unit)?>(null) }
    // A reload counter. Each increment restarts the LaunchedEffect even when the month is
    // unchanged.
    var neu by remember { mutableStateOf(0) }
    // While non-null, the form replaces the overview.
    var eingabe by remember { mutableStateOf<FahrtEingabe?>(null) }
    var verwerfen by remember { mutableStateOf(false) }
    // The queued trip waiting for the discard confirmation; non-null shows the dialog.
    var postWeg by remember { mutableStateOf<Wartend?>(null) }
    // stringResource is composable, so the texts are read here for use inside coroutines.
    val angekommenEins = stringResource(R.string.fk_post_angekommen_eins)
    val angekommenMehr = stringResource(R.string.fk_post_angekommen)
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val quittungDa = stringResource(R.string.fk_quittung_da)
    val quittungWartet = stringResource(R.string.fk_quittung_wartet)
    val quittungUnlesbar = stringResource(R.string.fk_quittung_unlesbar)
    // Changing the month or bumping neu cancels any running load and starts a new one.
    LaunchedEffect(monat.value, neu) {
        seiteNeuLaden(
            sitzung, laedt, monat, angekommenEins, angekommenMehr, seite, fehler, ohneNetzSeit,
            satz, keinNetz, serverFehler, post, wartend,
        )
    }
    // One picker serves the whole page. The form and the trip cards open it by setting belegZiel,
    // and picker errors land in the page's error line.
    BelegWahl(belegZiel) { fehler.value = it }
    // Snapshots of the state, so the branches below and the lambdas they create work on fixed,
    // smart-cast values.
    val s = seite.value
    val e = eingabe

    Column(Modifier.fillMaxSize().padding(innen)) {
        // The spinner shows only over an existing page; the very first load has no page and no
        // spinner.
        PullToRefreshBox(
            isRefreshing = laedt.value && s != null,
            onRefresh = { neu++ },
            modifier = Modifier.weight(1f),
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                satz.value?.let { Text(it, color = erledigt, style = MaterialTheme.typography.bodyMedium) }
                fehler.value?.let { Meldung(it) }
                if (e != null) {
                    FahrtFormular(sitzung, e, serverFehler, belegZiel, onAbbrechen = {
                        if (e.angefangen()) verwerfen = true else eingabe = null
                    }) {
                        // An empty string clears an earlier message, and any message stops the
                        // submit here.
                        e.fehler.value = fahrtFehlt(e, kontext) ?: ""
                        if (e.fehler.value.isNotEmpty()) return@FahrtFormular
                        // Non-null: fahrtFehlt checks the day first and returns a message whenever
                        // tagAusText fails, and the return above stops on that message.
                        val tag = tagAusText(e.tag.value)!!
                        // Distance, price and parking are always all sent, whatever the mode.
                        // Empty, unparseable or non-positive text becomes 0.0: "12,5" gives 12.5,
                        // while "" or "-3" gives 0.0.
                        val body = JSONObject().put("termin", e.termin).put("tag", tag.toString())
                            .put("art", e.art.value).put("von", e.von.value.trim()).put("nach", e.nach.value.trim())
                            .put("einfach", e.einfach.value).put("km", betragAusText(e.km.value) ?: 0.0)
                            .put("preis", betragAusText(e.preis.value) ?: 0.0)
                            .put("parken", betragAusText(e.parken.value) ?: 0.0).put("zweck", e.zweck.value.trim())
                        // Reading the receipts deletes their cache files. The paths are then
                        // cleared so a later discard does not try to delete them again.
                        val belege = e.quittungen.value.lines().filter { it.isNotEmpty() }.mapNotNull(::gemerkteQuittung)
                        val parkschein = e.parkschein.value?.let(::gemerkteQuittung)
                        e.quittungen.value = ""
                        e.parkschein.value = null
                        // Disables the submit button before the coroutine starts, so a second tap
                        // cannot send the trip twice.
                        e.speichert.value = true
                        scope.launch {
                            fahrtAbschicken(
                                sitzung, body, "${e.zweck.value.trim()} (${tag.format(TT_MM)})", tag.toString().take(7),
                                belege, parkschein, e.art.value == "ticket",
                                kontext.getString(R.string.fk_ohne_quittung), quittungWartet,
                                { gesagt, imMonat, aufDemHandy ->
                                    eingabe = null
                                    satz.value = gesagt
                                    fehler.value = null
                                    // Auf dem Handy: nur die Fahrtpost zeigt sie; sonst lädt die Seite des Monats.
                                    if (aufDemHandy) post.value = sitzung.fahrtenWartend()
                                    else if (monat.value == imMonat) neu++ else monat.value = imMonat
                                },
                                kontext.getString(R.string.fk_einreichen_handy), serverFehler,
                                e.quittungen, e.parkschein, e.speichert, kontext, e.fehler,
                            )
                        }
                    }
                } else if (s != null) {
                    FahrtkostenUebersicht(
                        s, ohneNetzSeit.value, post.value, wartend.value,
                        onMonat = { monat.value = it },
                        onNeu = { eingabe = FahrtEingabe(it, s.optString("von")) },
                        onNochmal = {
                            sitzung.fahrtNochmal(it.id)
                            neu++
                        },
                        onVerwerfen = { postWeg = it },
                        onQuittung = { id ->
                            belegZiel.value = { beleg ->
                                scope.launch {
                                    // Da reloads the page so the trip loses its missing mark.
                                    // Wartet only updates the waiting count. A rejection shows the
                                    // server's message, or quittungUnlesbar when that message is
                                    // blank.
                                    when (val stand = sitzung.fahrtQuittung(id, s.optString("monat"), beleg)) {
                                        is Sitzung.BonStand.Da -> { satz.value = quittungDa; neu++ }
                                        Sitzung.BonStand.Wartet -> { satz.value = quittungWartet; wartend.value = sitzung.bonsWartend() }
                                        is Sitzung.BonStand.Abgelehnt -> fehler.value = stand.meldung.ifBlank { quittungUnlesbar }
                                        is Sitzung.BonStand.Fehler -> fehler.value = serverFehler
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    // The confirmation exists only while a form is open, since discarding deletes that form's
    // receipt files.
    if (verwerfen && e != null) {
        AlertDialog(
            onDismissRequest = { verwerfen = false },
            title = verwerfenFrage,
            text = verwerfenText,
            confirmButton = {
                TextButton(onClick = { verwerfen = false; e.quittungenWeg(); eingabe = null }, content = verwerfenKnopf)
            },
            dismissButton = { TextButton(onClick = { verwerfen = false }, content = weiterEintragen) },
        )
    }
    // Confirming drops the queued trip, then reads the queue again so the card disappears.
    postWeg?.let { w ->
        AlertDialog(
            onDismissRequest = { postWeg = null },
            title = { Text(stringResource(R.string.fk_post_verwerfen_frage)) },
            text = { Text(stringResource(R.string.fk_post_verwerfen_text, w.titel)) },
            confirmButton = {
                TextButton(onClick = {
                    sitzung.fahrtVerwerfen(w.id)
                    post.value = sitzung.fahrtenWartend()
                    postWeg = null
                }, content = postVerwerfenKnopf)
            },
            dismissButton = { TextButton(onClick = { postWeg = null }, content = postBehalten) },
        )
    }
}

/** Was an der Eingabe fehlt, als Satz; null, wenn sie vollständig ist. */
private fun fahrtFehlt(e: FahrtEingabe, kontext: Context): String? = when {
    // Checks run in order and the first failure wins. A bad day is reported even if every other
    // field is missing too.
    tagAusText(e.tag.value) == null -> kontext.getString(R.string.fk_fehlt_tag)
    // Only the active mode's number is checked: in "wagen" mode, km "0" gives fk_fehlt_km, and the
    // price is never looked at.
    e.art.value == "wagen" && betragAusText(e.km.value) == null -> kontext.getString(R.string.fk_fehlt_km)
    e.art.value == "ticket" && betragAusText(e.preis.value) == null -> kontext.getString(R.string.fk_fehlt_preis)
    e.zweck.value.isBlank() -> kontext.getString(R.string.fk_fehlt_zweck)
    else -> null
}

/** Die Seite des Monats: Monatswahl, Fahrtpost, offene Termine, eingereichte Fahrten und die Summe. */
@Composable
private fun FahrtkostenUebersicht(
    s: JSONObject,
    ohneNetzSeit: Long?,
    post: List<Wartend>,
    wartend: Int,
    onMonat: (String) -> Unit,
    onNeu: (JSONObject?) -> Unit,
    onNochmal: (Wartend) -> Unit,
    onVerwerfen: (Wartend) -> Unit,
    onQuittung: (Int) -> Unit,
) {
    val klein = MaterialTheme.typography.bodySmall
    ohneNetzSeit?.let {
        // The stored page's time is epoch milliseconds, shown in the device's time zone.
        val um = DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
        Meldung(stringResource(R.string.fk_ohne_netz, um))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button whose "wert" equals the page's "monat" is marked as active.
        objekte(s.optJSONArray("monate")).forEach { m ->
            Zweitknopf(m.optString("name"), { onMonat(m.optString("wert")) }, an = m.optString("wert") == s.optString("monat"))
        }
    }
    // Exactly 1 uses the singular text; larger counts are passed into the plural text.
    if (wartend > 0) {
        Text(
            if (wartend == 1) stringResource(R.string.fk_quittungen_wartend_eins)
            else stringResource(R.string.fk_quittungen_wartend, wartend),
            color = tinteLeise, style = klein,
        )
    }
    if (post.isNotEmpty()) GeldKarte {
        Text(stringResource(R.string.fk_post_kopf), style = MaterialTheme.typography.titleMedium, color = tinte)
        post.forEach { w ->
            Text(w.titel, color = tinte)
            // A rejected entry offers retry or discard; one with no rejection just shows that it
            // is waiting.
            if (w.abgelehnt != null) {
                Text(stringResource(R.string.fk_post_abgelehnt, w.abgelehnt), color = fehlerRot, style = klein)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Zweitknopf(stringResource(R.string.fk_post_nochmal), { onNochmal(w) })
                    Zweitknopf(stringResource(R.string.fk_verwerfen), { onVerwerfen(w) })
                }
            } else Text(stringResource(R.string.fk_post_wartet), color = tinteLeise, style = klein)
        }
    }
    // Each "tag" is parsed as an ISO date before it is shown as dd.MM.uuuu.
    val offen = objekte(s.optJSONArray("offen"))
    if (offen.isNotEmpty()) GeldKarte {
        Text(stringResource(R.string.fk_offen_kopf), style = MaterialTheme.typography.titleMedium, color = tinte)
        offen.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t.optString("titel"), color = tinte)
                    Text(LocalDate.parse(t.optString("tag")).format(TT_MM_JJJJ), color = tinteLeise, style = klein)
                }
                Zweitknopf(stringResource(R.string.fk_eintragen), { onNeu(t) })
            }
        }
    }
    // Passing null opens the form without an appointment.
    Hauptknopf(stringResource(R.string.fk_eintragen_haupt), { onNeu(null) }, Modifier.fillMaxWidth())
    Text(s.optString("monat_name"), style = MaterialTheme.typography.titleMedium, color = tinte)
    val fahrten = objekte(s.optJSONArray("fahrten"))
    if (fahrten.isEmpty()) Leerzustand(stringResource(R.string.fk_leer), stringResource(R.string.fk_leer_text))
    fahrten.forEach { f ->
        GeldKarte {
            Text(f.optString("titel"), color = tinte)
            // org.json's isNull is true for a missing key as well as for JSON null, so entries
            // without a distance show only the day and the amount.
            val km = if (f.isNull("km")) null else f.optDouble("km")
            Text(
                listOfNotNull(
                    LocalDate.parse(f.optString("tag")).format(TT_MM),
                    km?.let { "${kommazahl(it)} km" },
                    "${kommazahl(f.optDouble("betrag"))} €",
                ).joinToString(" · "),
                color = tinteLeise, style = klein,
            )
            // A missing receipt takes precedence: such a trip shows the warning and the add
            // button, not the receipt count.
            if (f.optBoolean("quittung_fehlt")) {
                Text(stringResource(R.string.fk_quittung_fehlt), color = fehlerRot, style = klein)
                Zweitknopf(stringResource(R.string.fk_quittung_dazu), { onQuittung(f.optInt("id")) })
            } else if (f.optInt("quittungen") > 0) {
                Text(stringResource(R.string.fk_quittungen, f.optInt("quittungen")), color = erledigt, style = klein)
            }
        }
    }
    // The sum falls back to 0.0 when the page has none.
    Text(stringResource(R.string.fk_erstattung, kommazahl(s.optDouble("summe", 0.0))), color = tinte)
}

/** Das Formular einer Fahrt: Tag, Auto oder Ticket, Strecke samt Entfernung, Zweck, Parken und Quittungen. */
@Composable
private fun FahrtFormular(
    sitzung: Sitzung,
    e: FahrtEingabe,
    serverFehler: String,
    belegZiel: MutableState<((Beleg) -> Unit)?>,
    onAbbrechen: () -> Unit,
    onEinreichen: () -> Unit,
) {
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()
    val ohneNetz = stringResource(R.string.fk_entfernung_ohne_netz)
    // Decimal keyboard for the number fields; betragAusText accepts comma or dot, so both
    // separators work.
    val zahl = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    GeldKarte {
        Text(e.terminTitel ?: stringResource(R.string.fk_ohne_termin), style = MaterialTheme.typography.titleMedium, color = tinte)
        OutlinedTextField(e.tag.value, { e.tag.value = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.fk_welcher_tag)) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching the mode only hides the other fields. Their values stay and are still
            // sent, but only the active one is validated.
            Zweitknopf(stringResource(R.string.fk_wagen), { e.art.value = "wagen" }, zeichen = R.drawable.ic_fk_auto, an = e.art.value == "wagen")
            Zweitknopf(stringResource(R.string.fk_ticket), { e.art.value = "ticket" }, zeichen = R.drawable.ic_fk_ticket, an = e.art.value == "ticket")
        }
        if (e.art.value == "wagen") {
            OutlinedTextField(e.von.value, { e.von.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.fk_von)) }, singleLine = true)
            OutlinedTextField(e.nach.value, { e.nach.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.fk_nach)) }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(e.einfach.value, { e.einfach.value = it })
                Text(stringResource(R.string.fk_entfernung_einfach), color = tinte)
            }
            // The flag is set before the coroutine starts, so the button turns disabled
            // immediately; it also stays disabled while the destination is blank.
            Zweitknopf(stringResource(R.string.fk_entfernung), {
                e.rechnet.value = true
                scope.launch {
                    entfernungHolen(sitzung, e.von, e.nach, e.einfach, e.rechnet, e.entfernungSatz, e.km, ohneNetz, serverFehler)
                }
            }, enabled = !e.rechnet.value && e.nach.value.isNotBlank())
            e.entfernungSatz.value?.let { Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
            OutlinedTextField(e.km.value, { e.km.value = it }, Modifier.fillMaxWidth(), label = kilometer,
                singleLine = true, keyboardOptions = zahl)
            OutlinedTextField(e.parken.value, { e.parken.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.fk_parken)) }, singleLine = true, keyboardOptions = zahl)
            // At most one parking receipt: the button shows only while none is attached, and
            // removing it deletes its cache file.
            val schein = e.parkschein.value
            if (schein == null) {
                Zweitknopf(stringResource(R.string.fk_parken_wort), {
                    // The picked receipt is written to the cache now; only its path stays in the
                    // form until submit.
                    belegZiel.value = { e.parkschein.value = quittungMerken(kontext, it) }
                })
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fk_quittung_dran), Modifier.weight(1f), color = tinte)
                TextButton(onClick = { File(schein).delete(); e.parkschein.value = null }, content = quittungWegBlau)
            }
        } else {
            OutlinedTextField(e.preis.value, { e.preis.value = it }, Modifier.fillMaxWidth(), label = preis,
                singleLine = true, keyboardOptions = zahl)
        }
        OutlinedTextField(e.zweck.value, { e.zweck.value = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.fk_zweck)) }, singleLine = true)
        // Splitting "" gives one empty line, so filtering is needed to show zero receipts rather
        // than one.
        val pfade = e.quittungen.value.lines().filter { it.isNotEmpty() }
        pfade.forEachIndexed { i, pfad ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fk_quittung, i + 1), Modifier.weight(1f), color = tinte)
                TextButton(onClick = {
                    File(pfad).delete()
                    e.quittungen.value = (pfade - pfad).joinToString("\n")
                }, content = quittungWegBlau)
            }
        }
        Zweitknopf(stringResource(R.string.fk_quittung_anhaengen), {
            // The new path is appended and blank lines are filtered, so the first receipt does not
            // leave a leading empty line.
            belegZiel.value = { e.quittungen.value = (e.quittungen.value.lines() + quittungMerken(kontext, it)).filter { p -> p.isNotEmpty() }.joinToString("\n") }
        })
        if (e.fehler.value.isNotEmpty()) Meldung(e.fehler.value)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while speichert is set.
            Button(
                onClick = onEinreichen,
                enabled = !e.speichert.value,
                shape = knopfForm,
                colors = ButtonDefaults.buttonColors(containerColor = famBlau),
                content = einreichenKnopf,
            )
            OutlinedButton(onClick = onAbbrechen, shape = knopfForm, content = abbrechenKnopf)
        }
    }
}
