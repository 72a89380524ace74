/*
 * Builds a scrollable Compose screen for one contact, picked by id, with call and mail buttons, a
 * pending e-mail with confirm or reject, a responsibility summary, a foldable change list, a
 * dialog for a single change and a sheet for editing. The screen state lives in MutableState
 * holders. The holders themselves, not their values, are handed to laden, bestaetigen, ablehnen,
 * angabenCallback and AenderungDialogKnopf, and those write results back so the screen recomposes.
 * Loading starts from a LaunchedEffect keyed on id. Tapping a change row sets aenderungAnzeige,
 * which opens the dialog, and its confirm button launches aenderungWiederherstellen.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Jugendamt contact screen: sets up the screen state, starts loading, shows the contact
 * details and the change list, the dialog for a single change and the sheet for editing
 * the contact.
 */
@Composable
fun JugendamtKontaktSeite(
    sitzung: Sitzung,
    id: Int,
    innen: PaddingValues,
) {
    // The context is used by anrufen and mailen. The clipboard manager goes only to mailen.
    val context = LocalContext.current
    val zwischenablage = LocalClipboardManager.current
    // Coroutines launched from the buttons and the dialog run in this composition-bound scope, so
    // they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The states themselves go to the loading and sending code, which sets them.
    val kontaktZ = remember { mutableStateOf<JaKontakt?>(null) }
    val kontakt by kontaktZ
    val familienZ = remember { mutableStateOf(0) }
    val familien by familienZ
    val kolleginnenZ = remember { mutableStateOf(0) }
    val kolleginnen by kolleginnenZ
    val aenderungenZ = remember { mutableStateOf(emptyList<JaAenderung>()) }
    val aenderungen by aenderungenZ
    val verlaufAnZ = remember { mutableStateOf(true) }
    val verlaufAn by verlaufAnZ
    val darfBestaetigenZ = remember { mutableStateOf(false) }
    val darfBestaetigen by darfBestaetigenZ
    val fehlerZ = remember { mutableStateOf<String?>(null) }
    val fehler by fehlerZ
    val bestaetigungZ = remember { mutableStateOf<String?>(null) }
    var bestaetigung by bestaetigungZ
    // Only the sheet flag and the fold flag use rememberSaveable, so they survive recreation. The
    // other holders start empty again and are refilled when the LaunchedEffect reruns.
    val zeigeAendernZ = rememberSaveable { mutableStateOf(false) }
    var zeigeAendern by zeigeAendernZ
    var aufgeklappt by rememberSaveable { mutableStateOf(false) }
    val aenderungAnzeigeZ = remember { mutableStateOf<JaAenderung?>(null) }
    var aenderungAnzeige by aenderungAnzeigeZ
    // stringResource can only be called during composition, so these texts are resolved here and
    // passed on as plain strings for use inside callbacks and coroutines.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val telefonProgramm = stringResource(R.string.ja_kein_telefonprogramm)
    val mailProgramm = stringResource(R.string.ja_kein_mailprogramm)

    // Keyed on id, so a new id cancels the running load and starts another one.
    LaunchedEffect(id) {
        laden(sitzung, id, kontaktZ, familienZ, kolleginnenZ, verlaufAnZ, darfBestaetigenZ, aenderungenZ, fehlerZ, keinNetz, serverFehler)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize().padding(innen).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
        fehler?.let { Meldung(it) }
        bestaetigung?.let { Bestaetigung(it) }
        val k = kontakt
        // The empty-state text appears only when there is neither a contact nor an error, so a
        // failed load shows just the error message.
        if (k == null) {
            if (fehler == null) Leerzustand(stringResource(R.string.ap_noch_nicht))
        } else {
            Text(k.amt, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            if (k.telefon != null) {
                // The call button is shown only when a phone number exists, otherwise a note
                // replaces it.
                Hauptknopf(stringResource(R.string.ja_anrufen, k.telefon), { anrufen(context, k, telefonProgramm, fehlerZ) }, Modifier.fillMaxWidth().heightIn(min = 56.dp))
            } else {
                Text(stringResource(R.string.ja_ohne_telefon), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            if (k.email != null) {
                Zweitknopf(stringResource(R.string.ja_schreiben), { mailen(context, k, zwischenablage, mailProgramm, fehlerZ) }, Modifier.fillMaxWidth())
                Text(k.email, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            // Of the pending pair, first is handed to bestaetigen and ablehnen, and second is
            // shown in the message together with emailWartetWer.
            k.emailWartet?.let { wartet ->
                Text(stringResource(R.string.ja_email_wartet, wartet.second, k.emailWartetWer), color = tinte, style = MaterialTheme.typography.bodyMedium)
                // The confirm and reject buttons appear only when darfBestaetigen was set, but the
                // pending notice itself is always shown.
                if (darfBestaetigen) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Hauptknopf(stringResource(R.string.ja_bestaetigen), { bestaetigen(scope, sitzung, wartet.first, bestaetigungZ, fehlerZ, id, kontaktZ, familienZ, kolleginnenZ, verlaufAnZ, darfBestaetigenZ, aenderungenZ, keinNetz, serverFehler) })
                        Zweitknopf(stringResource(R.string.ja_ablehnen), { ablehnen(scope, sitzung, wartet.first, bestaetigungZ, fehlerZ, id, kontaktZ, familienZ, kolleginnenZ, verlaufAnZ, darfBestaetigenZ, aenderungenZ, keinNetz, serverFehler) })
                    }
                }
            }
            Kopfzeile(stringResource(R.string.ja_zustaendig))
            // Builds the summary line. For example, meine=1 gives the singular text, and meine=3
            // gives the plural with 3. familien=0 gives the "none" text, familien=4 with
            // kolleginnen=1 gives the single-colleague text with 4, and familien=4 with
            // kolleginnen=3 gives the text with both numbers. Parts are joined with " · ".
            val zeilen = mutableListOf<String>()
            if (k.meine > 0) zeilen.add(if (k.meine == 1) stringResource(R.string.ja_an_einer) else stringResource(R.string.ja_an_mehreren, k.meine))
            zeilen.add(when {
                familien == 0 -> stringResource(R.string.ja_betrifft_keine)
                kolleginnen <= 1 -> stringResource(R.string.ja_betrifft_eine_fk, familien)
                else -> stringResource(R.string.ja_betrifft, familien, kolleginnen)
            })
            Text(zeilen.joinToString(" · "), color = tinte, style = MaterialTheme.typography.bodyMedium)
            // Clears any earlier confirmation before opening the editing sheet.
            Zweitknopf(stringResource(R.string.ja_aendern), { bestaetigung = null; zeigeAendern = true }, Modifier.fillMaxWidth())
            // The first entry of the list is the one shown as the latest change in the header.
            val aenderung = aenderungen.firstOrNull()
            // The header toggles folding only when the history is on and there are changes.
            // mergeDescendants makes accessibility services read the header as one element.
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = verlaufAn && aenderungen.isNotEmpty()) { aufgeklappt = !aufgeklappt }.semantics(mergeDescendants = true) { },
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.ja_aenderungen), color = tinte, style = MaterialTheme.typography.titleMedium)
                    val zusatz = when {
                        !verlaufAn -> stringResource(R.string.ja_verlauf_aus)
                        aenderung == null -> stringResource(R.string.ja_keine_aenderung)
                        else -> stringResource(R.string.ja_zuletzt, aenderung.am, aenderung.wer)
                    }
                    Text(zusatz, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                }
                if (verlaufAn && aenderungen.isNotEmpty()) {
                    Text(if (aufgeklappt) "▲" else "▼", color = tinteLeise)
                }
            }
            // Each row's undo action stores that change in aenderungAnzeige, which opens the
            // dialog below.
            if (aufgeklappt) aenderungen.forEach { a -> AenderungZeile(a) { aenderungAnzeige = a } }
        }
    }
    // The dialog is built outside the scrolling column and stays open while aenderungAnzeige is
    // non-null. Dismissing or closing it clears the value.
    aenderungAnzeige?.let { a ->
        val feld = stringResource(feldWort(a.feld))
        AlertDialog(onDismissRequest = { aenderungAnzeige = null },
            confirmButton = { AenderungDialogKnopf(scope, sitzung, a, keinNetz, serverFehler, aenderungAnzeigeZ, bestaetigungZ, fehlerZ, id, kontaktZ, familienZ, kolleginnenZ, verlaufAnZ, darfBestaetigenZ, aenderungenZ) },
            dismissButton = { AenderungSchliessenKnopf { aenderungAnzeige = null } },
            text = { zurueckFrage(feld, a, kontaktZ) })
    }
    // The sheet needs both a loaded contact and zeigeAendern. The hint text uses the longer
    // variant with both counts only when more than one colleague is involved. The sheet's result,
    // including fertig, is forwarded with all state holders to angabenCallback.
    kontakt?.takeIf { zeigeAendern }?.let { k2 ->
        AngabenBlatt(stringResource(R.string.ja_aendern),
            emptyList(),
            k2,
            if (kolleginnen > 1)
                stringResource(R.string.ja_email_hinweis, familien, kolleginnen)
            else stringResource(R.string.ja_email_hinweis_kurz),
            { zeigeAendern = false }
        ) { amt, anrede, name, telefon, email, fertig ->
            angabenCallback(k2, scope, sitzung, id, zeigeAendernZ, bestaetigungZ, fehlerZ, kontaktZ, familienZ, kolleginnenZ, verlaufAnZ, darfBestaetigenZ, aenderungenZ, keinNetz, serverFehler, amt, anrede, name, telefon, email, fertig)
        }
    }
}

@Composable
internal fun AenderungZeile(aenderung: JaAenderung, onZurueck: () -> Unit) {
    // feldWort maps the change's field to a string resource, which is resolved to the field's
    // display name.
    val feldName = stringResource(feldWort(aenderung.feld))
    val leer = stringResource(R.string.ja_leer_wert)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Blank old or new values are replaced by the empty-value text, so a field cleared from
        // "x" to "" reads as "x" to that text.
        Text(
            text = stringResource(
                R.string.ja_aenderung,
                feldName,
                aenderung.vorher.ifBlank { leer },
                aenderung.nachher.ifBlank { leer },
            ),
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Status values not listed here, such as "gilt", add no suffix. Unknown kinds in the next
        // block likewise add nothing.
        val statusText = when (aenderung.status) {
            "wartet" -> " · " + stringResource(R.string.ja_status_wartet)
            "abgelehnt" -> " · " + stringResource(R.string.ja_status_abgelehnt)
            "ersetzt" -> " · " + stringResource(R.string.ja_status_ersetzt)
            else -> ""
        }
        val artText = when (aenderung.art) {
            "angelegt" -> " · " + stringResource(R.string.ja_art_eingetragen)
            "wiederhergestellt" -> " · " + stringResource(R.string.ja_art_zurueck)
            "geloescht" -> " · " + stringResource(R.string.ja_art_geloescht)
            else -> ""
        }
        // Gives a line like "wer · am · kind · status", where either suffix may be missing.
        Text(
            text = "${aenderung.wer} · ${aenderung.am}$artText$statusText",
            color = tinteLeise,
            style = MaterialTheme.typography.bodySmall,
        )
        // Zurücknehmen lässt sich nur eine geltende Bearbeitung, kein Anlegen oder Löschen.
        if (aenderung.status == "gilt" && aenderung.art != "angelegt" && aenderung.art != "geloescht") {
            // The undo button keeps a minimum touch height of 48dp and only reports the tap
            // through onZurueck.
            TextButton(
                onClick = onZurueck,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.ja_zuruecknehmen)) }
        }
        // A divider closes every row, including the last one.
        HorizontalDivider(color = trennlinie)
    }
}

/** Nimmt die Änderung zurück: schließt den Dialog und stellt den vorigen Wert wieder her. */
@Composable
internal fun AenderungDialogKnopf(
    scope: CoroutineScope,
    sitzung: Sitzung,
    aenderung: JaAenderung,
    keinNetz: String,
    serverFehler: String,
    aenderungAnzeige: MutableState<JaAenderung?>,
    meldung: MutableState<String?>,
    fehler: MutableState<String?>,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
) {
    // The dialog state is cleared before the coroutine starts, so the dialog closes at once while
    // the restore runs. The same scope is passed on to aenderungWiederherstellen, together with
    // all state holders, so it can reload the screen and set a message or an error.
    TextButton(
        onClick = {
            aenderungAnzeige.value = null
            scope.launch {
                aenderungWiederherstellen(
                    sitzung, aenderung, scope, meldung, fehler, id, k, familien, kolleginnen,
                    verlaufAn, darfBestaetigen, aenderungen, keinNetz, serverFehler,
                )
            }
        },
        content = `ComposableSingletons$JugendamtKt`.`lambda$-1152304562`,
    )
}

/** Schließt den Dialog, ohne etwas zu ändern. */
@Composable
internal fun AenderungSchliessenKnopf(onClick: () -> Unit) {
    // Only calls the given onClick and changes no state itself. On the contact screen that clears
    // aenderungAnzeige, which closes the dialog.
    TextButton(onClick = onClick, content = `ComposableSingletons$JugendamtKt`.`lambda$-1337051393`)
}
