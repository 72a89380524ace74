/*
 * Shows one opened appointment as a screen: header, optional calendar owner, note, address, phone
 * and, for accompanied visits, case and participants, followed by the actions the appointment
 * allows. The flags for those actions are all computed once per composition from the Termin fields
 * and from whether the session shows someone else's calendar (kalenderFuer). The action rows only
 * set remembered flags. The dialogs drawn after the main column read those flags. Confirming a
 * dialog either navigates through onWahl/onDoku or launches a Sitzung call in a coroutine. The
 * call's AbruecknehmFolge decides whether the screen goes back via onZurueck or shows an error
 * message.
 */
package de.evmenix.unterwegs.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.AbruecknehmFolge
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Fixed German locale so the weekday in the delete dialog is written in German whatever the device
 * language is.
 */
private val DE: Locale = Locale.GERMANY

/**
 * Ein Termin, geöffnet: Kopf, Notiz, Anschrift und Telefon, darunter die
 * Aktionen zum Termin, am Ende das große Dokumentieren.
 */
@Composable
fun TerminSeite(
    sitzung: Sitzung,
    t: Termin,
    innen: PaddingValues,
    onWahl: (Unterseite) -> Unit,
    onDoku: (DokuSeite) -> Unit,
    onZurueck: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Dialog visibility and error texts live in plain remember, so they survive recomposition but
    // reset when the composable leaves the composition or the activity is recreated.
    var verschiebenOffen by remember { mutableStateOf(false) }
    var loeschenOffen by remember { mutableStateOf(false) }
    var loeschFehler by remember { mutableStateOf<String?>(null) }
    var dochNichtOffen by remember { mutableStateOf(false) }
    var dochNichtFehler by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object rather than a delegated var because the state itself is handed
    // to verschiebenOderFragen and frageSchliessen, which set and clear it.
    val heuteFrage = remember { mutableStateOf(false) }
    var nachfragen by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the
    // coroutines launched from the dialog buttons.
    val abNichtAngekommen = stringResource(R.string.ab_nicht_angekommen)
    val fehlerServer = stringResource(R.string.fehler_server)
    // Both flags require a positive nr, so an appointment with nr 0 or below counts neither as an
    // editable service time nor as family help, whatever its other flags say.
    val dienstAendern = t.istDienst && t.aendern && t.nr > 0
    val familienhilfe = t.istFamilienhilfe && t.nr > 0
    val umgang = t.bereich == "Begleiteter Umgang"
    // Joins the ISO date of the shown calendar day with the start time, e.g. a yyyy-MM-dd day and
    // von "09:30" become yyyy-MM-ddT09:30. If either part does not parse, beginn is null and the
    // appointment is treated as not yet begun.
    val beginn = runCatching { LocalDateTime.parse("${sitzung.kalenderTag}T${t.von}") }.getOrNull()
    // True when the start is now or earlier by the device clock, so an appointment becomes
    // documentable exactly at its start time.
    val vergangen = beginn != null && !beginn.isAfter(LocalDateTime.now())
    // Begleitete Umgänge tragen ihre Id in der Kennung (umgang-{id}).
    val umgangId = if (umgang) t.id.removePrefix("umgang-").toIntOrNull() ?: 0 else 0
    // Dokumentieren erst, wenn der Termin begonnen hat oder nicht mehr geplant ist.
    val dokumentierbar = !t.fremd &&
        (familienhilfe || umgangId > 0) &&
        (vergangen || t.stand != "geplant")
    // && binds tighter than ||, so this reads (familienhilfe && t.aendern) || dienstAendern.
    val bearbeitbar = familienhilfe && t.aendern || dienstAendern

    // Outer column splits the screen into a weighted scrolling part and the fixed documentation
    // bar below it.
    Column(Modifier.fillMaxSize().padding(innen)) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
        TerminKopf(t)
        sitzung.kalenderFuer?.let { fuer ->
            Text(
                stringResource(R.string.wk_im_kalender_von, fuer.name),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (t.fremd) {
            t.fachkraft?.let { fk ->
                Text(
                    stringResource(R.string.wk_alle_fachkraft, fk),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (t.hinweis != null) {
            // Editable notes become one large tap target. mergeDescendants makes accessibility
            // services announce label, text and hint as a single button.
            if (bearbeitbar) {
                // Die ganze Notiz ist tippbar und führt zum Bearbeiten.
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp)
                        .clickable(role = Role.Button) { onWahl(Unterseite.NotizBearbeiten(t)) }
                        .semantics(mergeDescendants = true) {}
                        .padding(vertical = 8.dp),
                ) {
                    Text(stringResource(R.string.tz_notiz), color = tinteLeise, style = MaterialTheme.typography.labelMedium)
                    Text(t.hinweis, color = tinte, style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.tz_notiz_aendern), color = famBlauGedrueckt, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Feldzeile(stringResource(R.string.tz_notiz), t.hinweis)
            }
        } else if (bearbeitbar) {
            // With no note yet, an editable appointment offers a row that opens the new-note page
            // instead of the field.
            Zeile(stringResource(R.string.tz_notiz_eintragen), null) { onWahl(Unterseite.NotizNeu(t)) }
        }
        t.anschrift?.let { anschrift ->
            if (!t.istDienst && !t.fremd) {
                Zeile(anschrift, stringResource(R.string.weg_zu, t.titel)) {
                    // The address is URI-encoded so spaces, commas and umlauts survive in the geo
                    // query.
                    val ziel = "geo:0,0?q=" + Uri.encode(anschrift)
                    try {
                        // Only ActivityNotFoundException is caught. Any other failure of
                        // startActivity propagates.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ziel)))
                    } catch (_: ActivityNotFoundException) {
                        // Keine Kartenansicht installiert; die Anschrift steht als Text da.
                    }
                }
            } else {
                Feldzeile(stringResource(R.string.tz_ort_wort), anschrift)
            }
        }
        t.telefon?.let { nummer ->
            Zeile(nummer, stringResource(R.string.anrufen_wen, t.titel)) {
                // ACTION_DIAL with a tel: URI only pre-fills the dialer and places no call itself,
                // so no call permission is needed.
                val ziel = "tel:" + Uri.encode(nummer)
                try {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(ziel)))
                } catch (_: ActivityNotFoundException) {
                    // Keine Telefon-App; die Nummer steht als Text da.
                }
            }
        }
        // Fall und Beteiligte kommen nur für begleitete Umgänge.
        if (umgang) {
            t.fall?.let { Feldzeile(stringResource(R.string.tz_fall), it) }
            if (t.beteiligte.isNotEmpty()) {
                Feldzeile(stringResource(R.string.tz_beteiligte), t.beteiligte.joinToString("\n"))
            }
        }
        if (bearbeitbar) {
            HorizontalDivider(color = trennlinie)
            val verschieben = stringResource(R.string.tz_verschieben)
            // Three routes: service times go straight to the service move page. In another
            // professional's calendar the explanatory dialog opens. Otherwise
            // verschiebenOderFragen receives whether the appointment is still planned and may
            // raise heuteFrage.
            Zeile(verschieben, null) {
                if (!familienhilfe) onWahl(Unterseite.VerschiebenDienst(t))
                else if (sitzung.kalenderFuer != null) verschiebenOffen = true
                else verschiebenOderFragen(t.stand == "geplant", sitzung, onWahl, t, heuteFrage)
            }
            if (familienhilfe) {
                val berichtigen = stringResource(R.string.tz_berichtigen)
                Zeile(berichtigen, null) { onWahl(Unterseite.Berichtigen(t)) }
            }
            // Eigene Dienstzeit im Kalender einer anderen Fachkraft wird nicht gelöscht.
            if (t.istDienst && sitzung.kalenderFuer != null) {
                Text(
                    stringResource(R.string.wk_eigene_zeit_nicht_loeschen, sitzung.kalenderFuer?.name.orEmpty()),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                val loeschen = stringResource(R.string.tz_loeschen)
                Zeile(loeschen, null) {
                    // Clears an earlier delete error so the message below the actions reflects
                    // only the next attempt.
                    loeschFehler = null
                    loeschenOffen = true
                }
            }
            loeschFehler?.let { Meldung(it) }
        } else if (t.fremd) {
            Text(stringResource(R.string.wk_alle_nur_ansehen), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            // Nur mit bekannter Fachkraft lässt sich ihr Kalender öffnen.
            t.fachkraft
                ?.takeIf { t.fachkraftFk > 0 }
                ?.let { name ->
                    HorizontalDivider(color = trennlinie)
                    Zeile(stringResource(R.string.wk_alle_oeffnen, name), null) {
                        kalenderVonFachkraftOeffnen(sitzung, t, name, onZurueck)
                    }
                }
        } else if (!familienhilfe && !dokumentierbar) {
            Text(
                text = stringResource(if (umgang) R.string.tz_nur_ansehen_umgang else R.string.tz_nur_ansehen),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The "doch nicht" action needs the user's own calendar and a record id. Otherwise the
        // server-provided dochNichtSatz is shown as text, also only in the user's own calendar.
        if (t.dochNicht && sitzung.kalenderFuer == null &&
            (familienhilfe || umgangId > 0)
        ) {
            HorizontalDivider(color = trennlinie)
            val dochNichtEintragen = stringResource(R.string.vt_doch_nicht)
            Zeile(dochNichtEintragen, null) {
                dochNichtFehler = null
                dochNichtOffen = true
            }
            dochNichtFehler?.let { Meldung(it) }
        } else t.dochNichtSatz?.let { wort ->
            if (sitzung.kalenderFuer == null) {
                Text(wort, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
        }
        }
        // Placed outside the scrolling column so the documentation button stays visible however
        // long the details are.
        if (dokumentierbar) {
            Box(
                Modifier.fillMaxWidth().background(karte).padding(16.dp),
            ) {
                Hauptknopf(
                    text = stringResource(R.string.tz_dokumentieren),
                    onClick = {
                        terminDokuOeffnen(onDoku, umgangId, t)
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                )
            }
        }
    }

    if (loeschenOffen) {
        // Formats the day as weekday plus dd.MM. and falls back to the raw kalenderTag string when
        // it is not an ISO date.
        val datum = runCatching {
            LocalDate.parse(sitzung.kalenderTag).format(DateTimeFormatter.ofPattern("EEEE, dd.MM.", DE))
        }.getOrDefault(sitzung.kalenderTag)
        AlertDialog(
            onDismissRequest = { loeschenOffen = false },
            title = { Text(stringResource(R.string.tz_loeschen)) },
            text = { Text(stringResource(R.string.tz_loeschen_frage, t.titel, t.von, datum)) },
            confirmButton = {
                Hauptknopf(stringResource(R.string.tz_loeschen), {
                    scope.launch {
                        // ImNetz and Veraltet both count as done and leave the screen. Ohne shows
                        // the "not arrived" text. Every other result shows the server error. The
                        // dialog closes in all cases, so the error appears under the action rows.
                        when (sitzung.terminLoeschen(t)) {
                            is AbruecknehmFolge.ImNetz, is AbruecknehmFolge.Veraltet -> {
                                loeschenOffen = false
                                onZurueck()
                            }
                            is AbruecknehmFolge.Ohne -> {
                                loeschFehler = abNichtAngekommen
                                loeschenOffen = false
                            }
                            else -> {
                                loeschFehler = fehlerServer
                                loeschenOffen = false
                            }
                        }
                    }
                })
            },
            dismissButton = {
                TextButton(onClick = { loeschenOffen = false }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.zurueck))
                }
            },
        )
    }

    if (dochNichtOffen) {
        AlertDialog(
            onDismissRequest = { dochNichtOffen = false },
            text = { Text(stringResource(R.string.dv_eintrag_frage, t.von, t.bereich, t.titel)) },
            confirmButton = {
                Hauptknopf(stringResource(R.string.dv_eintragen), {
                    scope.launch {
                        // Family help is addressed by nr, visits by umgangId. The gate at the
                        // action row ensures the chosen one is positive.
                        val folge = if (familienhilfe) {
                            sitzung.dochNichtEintragen(t.nr)
                        } else {
                            sitzung.dochNichtUmgang(umgangId)
                        }
                        // Unlike deletion, a failed attempt leaves this dialog open. Only the
                        // error text below the action row is set.
                        when (folge) {
                            is AbruecknehmFolge.ImNetz, is AbruecknehmFolge.Veraltet -> {
                                dochNichtOffen = false
                                onZurueck()
                            }
                            is AbruecknehmFolge.Ohne -> dochNichtFehler = abNichtAngekommen
                            else -> dochNichtFehler = fehlerServer
                        }
                    }
                })
            },
            dismissButton = {
                TextButton(onClick = { dochNichtOffen = false }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.zurueck))
                }
            },
        )
    }

    // Opened only for family help viewed in another professional's calendar. Its dismiss button
    // opens documentation with visit id 0, and its text is fixed German.
    if (verschiebenOffen) {
        AlertDialog(
            onDismissRequest = { verschiebenOffen = false },
            confirmButton = {
                Hauptknopf(
                    stringResource(R.string.tz_verschieben),
                    { onWahl(Unterseite.Verschieben(t)); verschiebenOffen = false },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        terminDokuOeffnen(onDoku, 0, t)
                        verschiebenOffen = false
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.vt_erfassen)) }
            },
            text = {
                Text(
                    text = "Verschieben ist für bestätigte Sitzungen.\n\n" +
                        "Für eine Sitzung, die jetzt erst zu Papier kommt, " +
                        "wählen Sie „Gespräch erfassen“; Dokumentieren ist mit " +
                        "den geplanten Kräften bereits eingetragen.",
                    color = tinte,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
    }

    // Ein heutiger Termin: erst fragen, ob verschoben oder ein Ausfall gemeldet werden soll.
    if (heuteFrage.value) {
        // Closing the question always comes first. Confirm then opens the normal move page, and
        // dismiss hands over to the cancellation confirmation below.
        AlertDialog(
            onDismissRequest = { frageSchliessen(heuteFrage) },
            text = todayQuestionText,
            confirmButton = {
                TextButton(onClick = { frageSchliessen(heuteFrage); onWahl(Unterseite.Verschieben(t)) }, content = moveButton)
            },
            dismissButton = {
                TextButton(onClick = { frageSchliessen(heuteFrage); nachfragen = true }, content = cancellationButton)
            },
        )
    }
    // Second confirmation before reporting a cancellation. Confirming opens the Ausfall
    // documentation page with "spf", the appointment nr and its title.
    if (nachfragen) {
        AlertDialog(
            onDismissRequest = { nachfragen = false },
            confirmButton = {
                TextButton(onClick = {
                    nachfragen = false
                    onDoku(DokuSeite.Ausfall("spf", t.nr, t.titel))
                }) { Text(stringResource(R.string.trotzdem_ausfall_melden)) }
            },
            dismissButton = {
                TextButton(onClick = { nachfragen = false }) { Text(stringResource(R.string.abbrechen)) }
            },
            title = { Text(stringResource(R.string.frage_wirklich_ausfall)) },
            text = { Text(stringResource(R.string.hinweis_wirklich_ausfall)) },
        )
    }
}
