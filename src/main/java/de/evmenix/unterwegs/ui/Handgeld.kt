/*
 * Shows, for each family, the card balance and the bookings of a chosen period. From this page the
 * user can add a missing receipt, enter a cash payment in a bottom sheet, or take one back after
 * choosing a reason. HandgeldSeite holds all state in remembered MutableStates and passes them to
 * suspend helpers, which write loading flags, data, messages and the waiting-receipt count back
 * into them. Receipts are picked through belegZiel: the page or the cash sheet stores a handler
 * there before BelegWahl is used. After each server answer, handgeldSeiteNeuerStand either puts
 * the returned family list into the loaded data or reloads the whole page.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Beleg
import de.evmenix.unterwegs.daten.Handgeld
import de.evmenix.unterwegs.daten.HgFamilie
import de.evmenix.unterwegs.daten.HgZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.hgFamilienAus
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.fehler as fehlerRot
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lädt das Handgeldblatt. */
@Suppress("LongParameterList")
private suspend fun ladeHandgeldSeite(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
) {
    // Passes every argument unchanged to `handgeldSeiteLaden`.
    handgeldSeiteLaden(sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend)
}

/** Esc schließt das geöffnete Blatt. */
private class HandgeldSeiteEscape(private val blatt: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    /**
     * Only Esc release closes the sheet and is consumed. Key-down and other keys return false.
     */
    override fun invoke(e: KeyEvent): Boolean = if (e.key == Key.Escape && e.type == KeyEventType.KeyUp) {
        // HandgeldSeite shows BarBlatt only while blatt is true, so this removes the sheet.
        blatt.value = false
        true
    } else false
}

/** Nimmt eine Barzahlung zurück und übernimmt danach den neuen Stand. */
@Suppress("LongParameterList")
private suspend fun handgeldZuruecknehmen(
    sitzung: Sitzung,
    zeile: HgZeile,
    g: String,
    satz: MutableState<String?>,
    fehler: MutableState<String?>,
    scope: CoroutineScope,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
) {
    // A non-numeric row id is sent as 0.
    sitzung.barZuruecknehmen(zeile.id.toIntOrNull() ?: 0, g)
        .onSuccess { r ->
            if (r.ok) {
                // On success, a message is set and any earlier error is cleared.
                satz.value = r.meldung
                fehler.value = null
            } else fehler.value = r.meldung
            // The page is refreshed whether or not the request succeeded, with the returned state
            // or null.
            handgeldSeiteNeuerStand(scope, sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend, r.stand?.let { hgFamilienAus(it) })
        }
        .onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
}

/** Sendet eine Barzahlung und danach – nur mit deren Id – den Bon, falls einer gewählt ist. */
@Suppress("LongParameterList")
private suspend fun barzahlungSenden(
    sitzung: Sitzung,
    fam: Int,
    eigen: Boolean,
    ab: String,
    t: String,
    betrag: MutableState<String>,
    zweck: MutableState<String>,
    termin: MutableState<Int>,
    onFertig: (String, List<HgFamilie>?) -> Unit,
    fertigMit: String,
    fertigWartet: String,
    fehler: MutableState<String>,
    bonPfad: MutableState<String?>,
    fertigOhne: String,
    bonName: MutableState<String>,
    bonMime: MutableState<String>,
    fertigMitNr: String,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
) {
    // For the own family the other family is sent as an empty string, not `ab`.
    val familie = if (eigen) "" else ab
    // A decimal comma becomes a dot, so "12,50" is sent as "12.50".
    val betragPunkt = betrag.value.replace(',', '.')
    // Trimmed here; BarBlatt has already refused a blank purpose before sending.
    val zweckGetrimmt = zweck.value.trim()
    // The local shadows the parameter. 0 means no appointment, which is what the "without
    // appointment" chip sets.
    val termin = termin.value
    sitzung.barEintragen(fam, familie, t, betragPunkt, zweckGetrimmt, eigen, termin)
        .onSuccess { eingetragen ->
            val ergebnis = eingetragen.ergebnis
            // The id can be null. Then no receipt is uploaded even if one was chosen.
            val id = eingetragen.id
            // The family list the server sent with the entry may be null. handgeldSeiteNeuerStand
            // then reloads the page.
            val stand = eingetragen.stand
            // A rejected entry only sets the error. No receipt is sent.
            if (!ergebnis.ok) {
                // onFertig is not called, so the sheet stays open with the entered values and
                // shows this message.
                fehler.value = ergebnis.meldung
                return@onSuccess
            }
            // The path is read once into a local, so the null check below makes it non-null for
            // the rest of the block.
            val pfad = bonPfad.value
            // Without a chosen receipt or a returned id, finish with the entry's message, or
            // `fertigOhne` if it is blank.
            if (pfad == null || id == null) {
                onFertig(ergebnis.meldung.ifBlank { fertigOhne }, stand)
                return@onSuccess
            }
            // The whole file is read into memory. The name and mime type come from when the
            // receipt was chosen in BarBlatt.
            val bon = Beleg(File(pfad).readBytes(), bonName.value, bonMime.value)
            // The file is read before it is deleted and the path is cleared, whatever `barBon`
            // then returns.
            File(pfad).delete()
            // Clearing the path keeps BarBlatt from pointing at a file that no longer exists.
            bonPfad.value = null
            // `#NR#` in `fertigMitNr` is replaced by the entry number when one exists.
            when (val b = sitzung.barBon(id, bon)) {
                is Sitzung.BonStand.Da -> onFertig(
                    eingetragen.nr?.let { fertigMitNr.replace("#NR#", it) } ?: fertigMit,
                    b.familien ?: stand,
                )
                // The payment is recorded and the receipt waits for the network. The families from
                // the entry answer are used.
                Sitzung.BonStand.Wartet -> onFertig(fertigWartet, stand)
                is Sitzung.BonStand.Abgelehnt -> onFertig("${ergebnis.meldung.ifBlank { fertigOhne }} ${b.meldung}", stand)
                // Without network barBon keeps the receipt (Wartet), so Fehler is always a server error.
                is Sitzung.BonStand.Fehler -> onFertig("${ergebnis.meldung.ifBlank { fertigOhne }} $serverFehler", stand)
            }
        }.onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
    // Runs after success and failure alike, so the send flag is reset.
    sendet.value = false
}

/** Lädt das Handgeld des gewählten Zeitraums und zählt die Belege, die noch auf Netz warten. */
private suspend fun handgeldSeiteLaden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
) {
    // laedt stays true for the whole request. The pull indicator shows it only once data exists,
    // so the first load shows no indicator.
    laedt.value = true
    // zeit holds "woche", "monat", "alle" or a month value offered by the server in zeitraum.
    sitzung.handgeld(zeit.value)
        .onSuccess {
            // On failure, handgeld keeps its earlier value, so old data stays visible under the
            // error.
            handgeld.value = it
            fehler.value = null
        }.onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
    // The count is read after success and failure alike, so waiting receipts are shown even when
    // offline.
    wartend.value = sitzung.bonsWartend()
    laedt.value = false
}

/**
 * Übernimmt den Stand der Familien, den der Server mit der Antwort geschickt hat; ohne ihn wird
 * die Seite neu geladen.
 */
@Suppress("LongParameterList")
private fun handgeldSeiteNeuerStand(
    scope: CoroutineScope,
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    zeit: MutableState<String>,
    handgeld: MutableState<Handgeld?>,
    fehler: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    wartend: MutableState<Int>,
    familien: List<HgFamilie>?,
) {
    if (familien != null) {
        // copy runs only if data is already loaded. If handgeld is null it stays null and nothing
        // is reloaded.
        handgeld.value = handgeld.value?.copy(familien = familien)
        // A new family list needs no reload, but the waiting-receipt count may have changed, so it
        // is read again.
        wartend.value = sitzung.bonsWartend()
    } else scope.launch { ladeHandgeldSeite(sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend) }
}

/**
 * Handgeld: je Familie Kartenstand, Abhebungen und Buchungen des Zeitraums. Kassenbons werden
 * nachgereicht (ohne Netz warten sie in den Belegen), Barzahlungen eingetragen und zurückgenommen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HandgeldSeite(sitzung: Sitzung, innen: PaddingValues) {
    // Coroutines launched here are cancelled when the page leaves the composition.
    val scope = rememberCoroutineScope()
    val laedt = remember { mutableStateOf(false) }
    // The page starts on "monat". A new value restarts the LaunchedEffect below, which reloads.
    val zeit = remember { mutableStateOf("monat") }
    val handgeld = remember { mutableStateOf<Handgeld?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val satz = remember { mutableStateOf<String?>(null) }
    val wartend = remember { mutableStateOf(0) }
    // blatt decides whether the cash sheet is shown. barFuer only says for which family.
    val blatt = remember { mutableStateOf(false) }
    // Handler for the next chosen receipt. The page sets it for existing rows, and BarBlatt sets
    // it for a new cash payment.
    val belegZiel = remember { mutableStateOf<((Beleg) -> Unit)?>(null) }
    // barFuer stays set after the sheet closes; only blatt hides it.
    var barFuer by remember { mutableStateOf<HgFamilie?>(null) }
    // Non-null while the take-back dialog for that row is open.
    var zurueck by remember { mutableStateOf<HgZeile?>(null) }
    // Increased by pull-to-refresh. Because it is a LaunchedEffect key, the same period is loaded
    // again.
    var neu by remember { mutableStateOf(0) }
    // Strings are resolved during composition, because the suspend helpers run outside it and need
    // plain text.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val bonDa = stringResource(R.string.hg_bon_da)
    val bonWartet = stringResource(R.string.hg_bon_wartet)
    val bonUnlesbar = stringResource(R.string.hg_bon_unlesbar)
    // A key change cancels a load still running and starts a new one.
    LaunchedEffect(zeit.value, neu) {
        ladeHandgeldSeite(sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend)
    }
    // Any text handed back through this lambda becomes the page error.
    BelegWahl(belegZiel) { fehler.value = it }
    // Der Bon einer Kartenzahlung geht an handgeld/bon, der einer Barzahlung an ihre Id.
    val bonFuer: (HgZeile) -> Unit = { z ->
        belegZiel.value = { beleg ->
            scope.launch {
                // Rows of art "bar" go by numeric id to barBon, with a non-numeric id sent as 0.
                // All other rows go by their string id to bonNachreichen.
                val stand = if (z.art == "bar") sitzung.barBon(z.id.toIntOrNull() ?: 0, beleg)
                else sitzung.bonNachreichen(z.id, beleg)
                when (stand) {
                    is Sitzung.BonStand.Da -> {
                        // The server's message is used, or bonDa if it is blank.
                        satz.value = stand.meldung.ifBlank { bonDa }
                        fehler.value = null
                        handgeldSeiteNeuerStand(scope, sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend, stand.familien)
                    }
                    Sitzung.BonStand.Wartet -> {
                        // The receipt waits for the network. Nothing is reloaded; only the waiting
                        // count is refreshed.
                        satz.value = bonWartet
                        wartend.value = sitzung.bonsWartend()
                    }
                    is Sitzung.BonStand.Abgelehnt -> fehler.value = stand.meldung.ifBlank { bonUnlesbar }
                    is Sitzung.BonStand.Fehler -> fehler.value = if (stand.wort == "kein_netz") keinNetz else serverFehler
                }
            }
        }
    }
    // A local snapshot, so the null check below gives a non-null value inside the block.
    val h = handgeld.value

    Column(Modifier.fillMaxSize().padding(innen)) {
        PullToRefreshBox(
            isRefreshing = laedt.value && h != null,
            onRefresh = { neu++ },
            modifier = Modifier.weight(1f),
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A success message and an error can show at the same time; each handler decides
                // which of them to clear.
                satz.value?.let { Text(it, color = erledigt, style = MaterialTheme.typography.bodyMedium) }
                fehler.value?.let { Meldung(it) }
                // Exactly one waiting receipt uses its own string. Any larger count is formatted
                // into the plural text.
                if (wartend.value > 0) {
                    Text(
                        if (wartend.value == 1) stringResource(R.string.hg_bon_wartend_eins)
                        else stringResource(R.string.hg_bons_wartend, wartend.value),
                        color = tinteLeise, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Before the first successful load, only the messages above are shown.
                if (h != null) {
                    if (h.gestoert) Meldung(stringResource(R.string.hg_gestoert))
                    if (!h.da) Leerzustand(stringResource(R.string.hg_leer), stringResource(R.string.hg_leer_text))
                    // The chips are, in order: week, month, the server's months, and all. The
                    // active chip is the server's wahl if sent, otherwise the local zeit. For
                    // example, with no wahl and zeit "woche", the week chip is active.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (listOf(
                            "woche" to stringResource(R.string.hg_z_woche),
                            "monat" to stringResource(R.string.hg_z_monat),
                        ) + (h.zeitraum?.monate ?: emptyList()) + ("alle" to stringResource(R.string.hg_z_alle))).forEach { (wert, name) ->
                            Zweitknopf(name, { zeit.value = wert }, an = (h.zeitraum?.wahl ?: zeit.value) == wert)
                        }
                    }
                    (h.familien + h.ohneKarte).forEach { f ->
                        HgFamilieBlatt(f, onBon = bonFuer, onZurueck = { zurueck = it }) {
                            // The family is stored before blatt is set, so the sheet has a family
                            // when it appears.
                            barFuer = f
                            blatt.value = true
                        }
                    }
                }
            }
        }
    }

    val f = barFuer
    // Both conditions must hold; blatt alone does not show the sheet before a family was picked.
    if (blatt.value && f != null) {
        // On success the sheet closes, the success text replaces any error, and the returned
        // families are applied or the page reloads.
        BarBlatt(sitzung, f, blatt, belegZiel, keinNetz, serverFehler) { text, familien ->
            blatt.value = false
            satz.value = text
            fehler.value = null
            handgeldSeiteNeuerStand(scope, sitzung, laedt, zeit, handgeld, fehler, keinNetz, serverFehler, wartend, familien)
        }
    }
    // A reason is remembered per row, so opening the dialog for another row starts with none
    // chosen.
    zurueck?.let { z ->
        var grund by remember(z) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { zurueck = null },
            title = { Text(stringResource(R.string.hg_zurueck_frage)) },
            text = {
                Column {
                    // kommazahl formats the amount before the euro sign.
                    Text("${z.was} · ${kommazahl(z.betrag)} €", color = tinte)
                    (h?.gruende ?: emptyList()).forEach { g ->
                        Row(
                            Modifier.fillMaxWidth().clickable { grund = g },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Tapping either the radio button or its row selects that reason; only
                            // one reason can be chosen.
                            RadioButton(grund == g, { grund = g })
                            Text(g, color = tinte)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val g = grund ?: return@TextButton
                    zurueck = null
                    scope.launch {
                        // The dialog closes before the request starts. The confirm button is
                        // enabled only once a reason is chosen.
                        handgeldZuruecknehmen(sitzung, z, g, satz, fehler, scope, laedt, zeit, handgeld, keinNetz, serverFehler, wartend)
                    }
                }, enabled = grund != null) { Text(stringResource(R.string.hg_zuruecknehmen)) }
            },
            dismissButton = { TextButton(onClick = { zurueck = null }, content = zuruecknehmenAbbrechen) },
        )
    }
}

/** Das Blatt einer Familie: Karte und Stand, offene Abhebungen, die Buchungen (frühere auf Wunsch). */
@Composable
private fun HgFamilieBlatt(f: HgFamilie, onBon: (HgZeile) -> Unit, onZurueck: (HgZeile) -> Unit, onBar: () -> Unit) {
    val klein = MaterialTheme.typography.bodySmall
    // Keyed by family id, so each family starts with earlier rows hidden.
    var alle by remember(f.id) { mutableStateOf(false) }
    GeldKarte {
        Text(f.familie, style = MaterialTheme.typography.titleMedium, color = tinte)
        // Families without a card show a note instead of card number and balance.
        if (f.ohneKarte) Text(stringResource(R.string.hg_ohne_karte), color = tinteLeise, style = klein)
        else {
            Text(stringResource(R.string.hg_karte, f.karte), color = tinteLeise, style = klein)
            // A missing balance shows its own text instead of an amount.
            Text(f.stand?.let { stringResource(R.string.hg_auf_der_karte, kommazahl(it)) } ?: stringResource(R.string.hg_stand_fehlt), color = tinte)
            f.standUm?.let { Text(stringResource(R.string.hg_stand_um, it), color = tinteLeise, style = klein) }
        }
        // The note and the button show only while earlier rows are hidden; one tap shows them all
        // and removes both.
        if (f.frueher > 0 && !alle) {
            // The count both chooses the plural form and fills the number into it.
            Text(pluralStringResource(R.plurals.hg_frueher_aus, f.frueher, f.frueher), color = tinteLeise, style = klein)
            TextButton(onClick = { alle = true }) { Text(pluralStringResource(R.plurals.hg_frueher_zeigen, f.frueher, f.frueher)) }
        }
        // Rows marked frueher stay hidden until alle is true.
        f.zeilen.filter { alle || !it.frueher }.forEach { z ->
            Row {
                Text("${z.wann}  ${z.was}", Modifier.weight(1f), color = tinte)
                // The sign comes from gutschrift; debits use the typographic minus sign.
                Text("${if (z.gutschrift) "+" else "−"}${kommazahl(z.betrag)} €", color = tinte)
            }
            // Every art other than "abhebung" or "bar" is labelled as a card payment.
            val art = when (z.art) {
                "abhebung" -> stringResource(R.string.hg_art_abhebung)
                "bar" -> stringResource(R.string.hg_art_bar)
                else -> stringResource(R.string.hg_art_karte)
            }
            // The art label comes first, then the row's marks, all joined with " · ".
            Text((listOf(art) + z.marken).joinToString(" · "), color = tinteLeise, style = klein)
            z.offen?.let { Text(stringResource(R.string.hg_noch_offen, kommazahl(it)), color = tinteLeise, style = klein) }
            if (z.fehlgeschlagen) Text(stringResource(R.string.hg_fehlgeschlagen), color = fehlerRot, style = klein)
            // A taken-back row shows its reason instead of the receipt state and buttons.
            if (z.zurueck) Text(stringResource(R.string.hg_zurueck_mit, z.zurueckGrund), color = tinteLeise, style = klein)
            else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // true means the receipt is there and false means it is missing. null shows an
                    // empty weighted text, so the take-back button still sits on the right.
                    when (z.bon) {
                        true -> Text(stringResource(R.string.hg_bon_da), Modifier.weight(1f), color = erledigt, style = klein)
                        false -> {
                            Text(stringResource(R.string.hg_bon_fehlt), Modifier.weight(1f), color = fehlerRot, style = klein)
                            // Only a missing receipt offers an upload, which goes through onBon to
                            // the page's bonFuer.
                            TextButton(onClick = { onBon(z) }) { Text(stringResource(R.string.hg_bon_nachreichen)) }
                        }
                        null -> Text("", Modifier.weight(1f))
                    }
                    // The take-back button appears only when the row's zuruecknehmen flag is set.
                    if (z.zuruecknehmen) TextButton(onClick = { onZurueck(z) }) { Text(stringResource(R.string.hg_zuruecknehmen)) }
                }
            }
        }
        f.leer?.let { Text(it, color = tinteLeise, style = klein) }
        // This button lets HandgeldSeite open the cash sheet for this family.
        Zweitknopf(stringResource(R.string.hg_bar_eintragen), onBar)
    }
}

/**
 * Das Blatt einer Barzahlung: aus welcher Abhebung (oder eigenes Geld), wann, wie viel, wofür, zu
 * welchem Termin und mit welchem Kassenbon. Esc schließt es.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BarBlatt(
    sitzung: Sitzung,
    f: HgFamilie,
    blatt: MutableState<Boolean>,
    belegZiel: MutableState<((Beleg) -> Unit)?>,
    keinNetz: String,
    serverFehler: String,
    onFertig: (String, List<HgFamilie>?) -> Unit,
) {
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ohne Karte oder ohne offene Abhebung bleibt nur eigenes Geld.
    var eigen by remember { mutableStateOf(f.ohneKarte || f.abhebungen.isEmpty()) }
    // Exactly one open withdrawal is preselected. Otherwise ab is empty, which the check on send
    // refuses unless eigen is set.
    var ab by remember { mutableStateOf(f.abhebungen.singleOrNull()?.id ?: "") }
    // Days back from today: 0 for today, 1 for yesterday.
    var wann by remember { mutableStateOf(0L) }
    // A non-blank typed day overrides wann.
    var andererTag by remember { mutableStateOf("") }
    val betrag = remember { mutableStateOf("") }
    val zweck = remember { mutableStateOf("") }
    val termin = remember { mutableStateOf(0) }
    // Path of the receipt copy that quittungMerken stored, or null when none is attached.
    val bonPfad = remember { mutableStateOf<String?>(null) }
    val bonName = remember { mutableStateOf("") }
    val bonMime = remember { mutableStateOf("") }
    val fehler = remember { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    // Esc handling comes from HandgeldSeiteEscape, remembered for this blatt state.
    val escape = remember(blatt) { HandgeldSeiteEscape(blatt) }
    val fertigMit = stringResource(R.string.hg_b_fertig_bon)
    val fertigWartet = stringResource(R.string.hg_b_fertig_bon_wartet)
    val fertigOhne = stringResource(R.string.hg_b_fertig)
    val fertigMitNr = stringResource(R.string.hg_b_fertig_bon_nr)
    val barKeinNetz = stringResource(R.string.hg_b_kein_netz)
    // Closing by swipe or by a tap outside only sets blatt to false; the entered values are lost
    // with the sheet.
    ModalBottomSheet(
        onDismissRequest = { blatt.value = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = grund,
    ) {
        // onPreviewKeyEvent gets key events from focused children before they do, so Esc also
        // works while a text field has focus.
        Column(
            Modifier
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                .onPreviewKeyEvent(escape),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.hg_bar_eintragen), style = MaterialTheme.typography.titleLarge, color = tinte)
            Text(f.familie, color = tinteLeise)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Withdrawal chips appear only for families with a card. Choosing one turns off
                // eigen.
                if (!f.ohneKarte) f.abhebungen.forEach { a ->
                    FilterChip(!eigen && ab == a.id, { eigen = false; ab = a.id },
                        { Text(stringResource(R.string.hg_b_abhebung, a.tag, kommazahl(a.offen))) })
                }
                // Choosing own money keeps ab, but the send ignores it while eigen is set.
                FilterChip(eigen, { eigen = true }, { Text(stringResource(R.string.hg_b_eigen)) })
            }
            if (f.ohneKarte) Text(stringResource(R.string.hg_b_nur_eigen_ohne_karte), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.hg_b_wann), color = tinte)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only while no other day is typed. Tapping it also
                // clears the typed day.
                FilterChip(wann == 0L && andererTag.isBlank(), { wann = 0L; andererTag = "" }, heute)
                FilterChip(wann == 1L && andererTag.isBlank(), { wann = 1L; andererTag = "" }, gestern)
            }
            OutlinedTextField(andererTag, { andererTag = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.hg_b_anderer_tag)) }, singleLine = true)
            // The decimal keyboard may produce a comma, which barzahlungSenden turns into a dot.
            OutlinedTextField(betrag.value, { betrag.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.hg_b_betrag)) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(zweck.value, { zweck.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.hg_b_wofuer)) },
                placeholder = { Text(stringResource(R.string.hg_b_wofuer_bsp)) }, singleLine = true)
            // The appointment chips appear only when the family has appointments.
            if (f.termine.isNotEmpty()) {
                Text(stringResource(R.string.hg_b_termin), color = tinte)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(termin.value == 0, { termin.value = 0 }, { Text(stringResource(R.string.hg_b_ohne_termin)) })
                    f.termine.forEach { t -> FilterChip(termin.value == t.id, { termin.value = t.id }, { Text("${t.tag} ${t.text}") }) }
                }
            }
            val pfad = bonPfad.value
            // Without a receipt, the button stores a handler in belegZiel. It saves the chosen
            // receipt via quittungMerken and keeps its name and mime type.
            if (pfad == null) {
                Zweitknopf(stringResource(R.string.hg_b_kassenbon), {
                    belegZiel.value = { b ->
                        bonPfad.value = quittungMerken(kontext, b)
                        bonName.value = b.name
                        bonMime.value = b.mime
                    }
                })
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.hg_b_bon_dran), Modifier.weight(1f), color = tinte)
                // Removing the receipt deletes its file and clears the path, so the button to add
                // one shows again.
                TextButton(onClick = { File(pfad).delete(); bonPfad.value = null }, content = quittungWegBlau)
            }
            if (fehler.value.isNotEmpty()) Meldung(fehler.value)
            Hauptknopf(stringResource(R.string.hg_b_eintragen), {
                // With no typed day, wann days are taken from today, so wann 1 gives yesterday.
                // Otherwise tagAusText decides and may return null.
                val tag = if (andererTag.isBlank()) LocalDate.now().minusDays(wann) else tagAusText(andererTag)
                // Only the first failing check is reported, in this order: withdrawal, day,
                // amount, purpose. An empty string means every check passed.
                fehler.value = when {
                    !eigen && ab.isEmpty() -> kontext.getString(R.string.hg_b_fehlt_abhebung)
                    tag == null -> kontext.getString(R.string.hg_b_fehlt_tag)
                    // betragAusText only checks the amount; the raw text is sent after the comma
                    // is replaced.
                    betragAusText(betrag.value) == null -> kontext.getString(R.string.hg_b_fehlt_betrag)
                    zweck.value.isBlank() -> kontext.getString(R.string.hg_b_fehlt_wofuer)
                    else -> ""
                }
                // tag is checked again so it is non-null inside the block.
                if (fehler.value.isEmpty() && tag != null) {
                    // This disables the button until barzahlungSenden resets the flag after
                    // success or failure.
                    sendet.value = true
                    scope.launch {
                        // tag.toString() gives the ISO form yyyy-MM-dd. barKeinNetz takes the
                        // keinNetz slot, so an offline error in the sheet uses the sheet's own
                        // text.
                        barzahlungSenden(
                            sitzung, f.id, eigen, ab, tag.toString(), betrag, zweck, termin, onFertig,
                            fertigMit, fertigWartet, fehler, bonPfad, fertigOhne, bonName, bonMime, fertigMitNr,
                            barKeinNetz, serverFehler, sendet,
                        )
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !sendet.value)
        }
    }
}
