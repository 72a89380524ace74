/*
 * Shows the monthly statement, either the user's own or that of a chosen Fachkraft, and loads it
 * as JSON through `sitzung.lesen` on "abrechnung/monat". The screen creates its state holders here
 * and passes them down as `MutableState` objects to the content, dialog buttons and sheets, which
 * read and set them directly. Any change to `fuer`, `id` or `nachladen` restarts the load. The
 * bottom bar appears only while the month is open. The confirm dialog, the release sheet, the
 * Bezug question sheet and the picker are composed after the column whenever their flags or
 * `bezug` are set.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

/**
 * `startId` and `startFuer` only seed the states on first composition, because `remember` has no
 * keys; later changes to these parameters are ignored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonatsabrechnungSeite(
    sitzung: Sitzung,
    innen: PaddingValues,
    startId: Int = 0,
    startFuer: Fachkraft? = null,
) {
    // The senders launch their requests in this scope, so those requests are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The states are handed to the content and the senders, which read and set them.
    val fuerZ = remember { mutableStateOf(startFuer) }
    var fuer by fuerZ
    val idZ = remember { mutableStateOf(startId) }
    var id by idZ
    val datenZ = remember { mutableStateOf<JSONObject?>(null) }
    var daten by datenZ
    var laedt by remember { mutableStateOf(false) }
    val ladeFehlerZ = remember { mutableStateOf<String?>(null) }
    var ladeFehler by ladeFehlerZ
    // Bestätigung und Fehler der letzten Aktion.
    val bestaetigung = remember { mutableStateOf<String?>(null) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val kalenderOffenZ = remember { mutableStateOf(false) }
    var kalenderOffen by kalenderOffenZ
    val bestaetigenOffenZ = remember { mutableStateOf(false) }
    val bestaetigenOffen by bestaetigenOffenZ
    val freigebenOffenZ = remember { mutableStateOf(false) }
    var freigebenOffen by freigebenOffenZ
    val bezugZ = remember { mutableStateOf<Bezug?>(null) }
    var bezug by bezugZ
    val busyZ = remember { mutableStateOf(false) }
    val busy by busyZ
    var nachladen by remember { mutableStateOf(0) }
    // These texts are resolved here because `stringResource` is composable and cannot be called
    // from the coroutine or the click callbacks that use them.
    val serverFehler = stringResource(de.evmenix.unterwegs.R.string.fehler_server)
    val keinNetz = stringResource(de.evmenix.unterwegs.R.string.nicht_geklappt_netz)
    val netzText = stringResource(de.evmenix.unterwegs.R.string.ma_netz)
    // Changing any key cancels the running load and starts a new one. nachladen is a refresh
    // counter bumped by pull-to-refresh.
    LaunchedEffect(fuer, id, nachladen) {
        laedt = true
        ladeFehler = null
        // With `id` 7 and a Fachkraft whose `fk` is 3, the path becomes
        // "abrechnung/monat?id=7&fk=3". With `id` 0 and no Fachkraft the list is empty and the
        // bare path is used.
        val wen = listOfNotNull(
            id.takeIf { it > 0 }?.let { "id=$it" },
            fuer?.let { "fk=${it.fk}" },
        )
        // `fuer` is a state delegate, so reading it after the suspending call yields the current
        // choice; `wer` keeps the value from before the call for the comparison.
        val wer = fuer
        val result = sitzung.lesen("abrechnung/monat" + if (wen.isEmpty()) "" else wen.joinToString("&", "?"))
        // Nur übernehmen, wenn inzwischen keine andere Fachkraft gewählt wurde.
        result.onSuccess { if (wer == fuer) daten = it }.onFailure {
            // `ohneNetz` picks between the network text and the server text. `daten` is left
            // untouched on failure, so a previously loaded statement stays visible.
            ladeFehler = if (!ohneNetz(it)) serverFehler else keinNetz
        }
        laedt = false
    }
    // Local copies let the later null checks smart-cast. `m` is null both while nothing is loaded
    // and when the response has no "monat" object.
    val d = daten
    val m = d?.optJSONObject("monat")
    val fachkraftGewaehlt = fuer != null
    val name = fuer?.name ?: ""

    Column(
        Modifier
            .fillMaxSize()
            .padding(innen),
    ) {
        // The spinner only shows while data is already on screen, so the first load does not
        // display the pull indicator.
        PullToRefreshBox(
            isRefreshing = laedt && d != null,
            onRefresh = { nachladen++ },
            modifier = Modifier.weight(1f),
        ) {
            // Going back to the own statement sets id to 0 and clears daten, which restarts the
            // load.
            AbrechnungInhalt(
                d, m, fachkraftGewaehlt, name, fuerZ, idZ, kalenderOffenZ, datenZ,
                bestaetigung, meldung, ladeFehlerZ, bezugZ,
            )
        }

        // `optBoolean` returns false for a missing key, so a response without "offen" hides the
        // whole bar.
        if (m != null && m.optBoolean("offen")) {
            HorizontalDivider(color = trennlinie)
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With a Fachkraft chosen, the button releases that person's month; otherwise it
                // confirms the user's own. Each is gated by its own server flag.
                if (fachkraftGewaehlt) {
                    Hauptknopf(
                        text = stringResource(de.evmenix.unterwegs.R.string.ma_freigeben, name),
                        onClick = { freigebenOffen = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = m.optBoolean("darf_freigeben") && !busy,
                    )
                } else {
                    Hauptknopf(
                        text = stringResource(de.evmenix.unterwegs.R.string.ma_bestaetigen),
                        onClick = { bestaetigenOffenZ.value = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = m.optBoolean("darf_bestaetigen") && !busy,
                    )
                }
                m.optNonBlankString("gesperrt")?.let {
                    Text(
                        it,
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    // Clearing `daten` hides the dialog without resetting `bestaetigenOffenZ`, so the dialog
    // reappears once a month is loaded again.
    if (bestaetigenOffen && m != null) {
        AlertDialog(
            onDismissRequest = { bestaetigenOffenZ.value = false },
            title = { bestaetigungFrage(m) },
            text = { bestaetigungText(m) },
            confirmButton = {
                bestaetigenButton(scope, sitzung, netzText, serverFehler, m, bestaetigenOffenZ, busyZ, bestaetigung, meldung, fuerZ, datenZ)
            },
            dismissButton = { bestaetigenDialogSchaltflaeche(bestaetigenOffenZ) },
        )
    }

    if (freigebenOffen && m != null && fuer != null) {
        // Because it is remembered inside the condition, the text is dropped when the sheet closes
        // and starts empty on the next opening.
        val begruendungZ = remember { mutableStateOf("") }
        val begruendung by begruendungZ
        // Die Begründung braucht mindestens 12 Zeichen und mehr als ein Wort.
        val begruendungOk = begruendung.trim().length >= 12 && begruendung.trim().contains(' ')
        AbrechnungBlatt(
            titel = stringResource(de.evmenix.unterwegs.R.string.ma_freigeben_frage, name),
            onZu = { freigebenOffen = false },
        ) {
            // The confirm action of the sheet is enabled only while `begruendungOk` holds and no
            // request is running.
            abrechnungInhalt(
                name, begruendungOk && !busy, m, begruendungZ, scope, sitzung, netzText, serverFehler,
                freigebenOffenZ, busyZ, bestaetigung, meldung, fuerZ, datenZ,
            )
        }
    }

    // Copied into a local val so the non-null check smart-casts for the sheet below.
    val gewaehlterBezug = bezug
    if (gewaehlterBezug != null) {
        // Keyed on gewaehlterBezug, so the typed text starts empty again when a different Bezug is
        // opened.
        val rueckfrage = remember(gewaehlterBezug) { mutableStateOf("") }
        AbrechnungBlatt(
            titel = stringResource(de.evmenix.unterwegs.R.string.ma_rueckfrage_titel),
            onZu = { bezug = null },
        ) {
            // The sheet hands back a path and a body, and these are sent through
            // `monatsabrechnungTun` with the same shared states as the other actions.
            RueckfrageInhalt(gewaehlterBezug, rueckfrage, bezugZ, m) { pfad, inhalt ->
                monatsabrechnungTun(scope, busyZ, bestaetigung, meldung, sitzung, fuerZ, datenZ, netzText, serverFehler, pfad, inhalt)
            }
        }
    }

    if (kalenderOffen) {
        // `onWahl` also bumps `nachladen`, because picking the same person again while `id` is
        // already 0 would leave `fuer` and `id` unchanged and start no load after `daten` was
        // cleared. `leuchtet` marks the current choice in the list.
        WessenKalenderBlatt(
            sitzung = sitzung,
            onWahl = { wahl ->
                kalenderOffen = false
                fuer = wahl
                id = 0
                daten = null
                nachladen++
                bestaetigung.value = null
                meldung.value = null
            },
            onDismiss = { kalenderOffen = false },
            titel = stringResource(de.evmenix.unterwegs.R.string.ma_blatt_titel),
            eigener = stringResource(de.evmenix.unterwegs.R.string.ma_meine),
            leuchtet = fuer,
        )
    }
}
