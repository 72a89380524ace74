/*
 * Renders the page for one Luecke and lets the user take it on (einspringen) or withdraw again.
 * All screen state lives in remembered MutableState holders. The holders themselves are passed to
 * the loading and booking helpers, which write into them, while the composition reads them through
 * delegates. Loading starts in a LaunchedEffect keyed on luecke and can be restarted through
 * Seite's callback. Each action first asks in a Rueckfrage dialog, sets blockiert, and only then
 * launches lueckeEintragen or lueckeAbsagen in the composition's coroutine scope.
 */
package de.evmenix.unterwegs.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import kotlinx.coroutines.launch

@Composable
fun LueckeSeite(sitzung: Sitzung, luecke: Unterseite.Luecke, innen: PaddingValues) {
    val context = LocalContext.current
    // Each piece of state is kept as a holder plus a read-only delegate, because the helpers need
    // the MutableState object to write results back. None of these remember calls is keyed on
    // luecke, so the values survive a change of luecke until something writes them again.
    val seiteStand = remember { mutableStateOf<LueckeSeite?>(null) }
    val seite by seiteStand
    val fehlerStand = remember { mutableStateOf<String?>(null) }
    val fehler by fehlerStand
    val wegStand = remember { mutableStateOf(false) }
    val weg by wegStand
    val bestaetigtStand = remember { mutableStateOf<String?>(null) }
    val bestaetigt by bestaetigtStand
    val zurueckgenommenStand = remember { mutableStateOf<String?>(null) }
    val zurueckgenommen by zurueckgenommenStand
    val meldungStand = remember { mutableStateOf<String?>(null) }
    val meldung by meldungStand
    val blockiertStand = remember { mutableStateOf(false) }
    // The var delegate and blockiertStand share one state object, so the dialog lambdas below and
    // the helpers that receive blockiertStand see each other's writes.
    var blockiert by blockiertStand
    // Plain delegates, because only this function opens and closes the two dialogs.
    var einspringenFragen by remember { mutableStateOf(false) }
    var zuruecknehmenFragen by remember { mutableStateOf(false) }
    // Not delegated, because the helpers get the holder and the composition reads laedt.value
    // directly.
    val laedt = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // Resolved here because stringResource only works during composition, not inside the
    // coroutines that report these texts.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val nichtGesendet = stringResource(R.string.nicht_gesendet_netz)

    // Seite laden, sobald eine (neue) Lücke gezeigt wird.
    LaunchedEffect(luecke) {
        // When luecke changes, the running load is cancelled and a new one starts for the new
        // value.
        ladenLuecke(sitzung, luecke, laedt, seiteStand, fehlerStand, wegStand, keinNetz, serverFehler)
    }

    // The flag is true only while a reload runs over a page that is already shown; during a first
    // load, when seite is still null, it stays false.
    Seite(
        innen,
        laedt.value && seite != null,
        {
            // Restarts loading in the remembered scope with the same holders and texts as the
            // initial load.
            starteLadeLueckeSeite(
                scope, sitzung, luecke, laedt, seiteStand, fehlerStand, wegStand, keinNetz, serverFehler,
            )
        },
    ) {
    ZweiSpalten(
        meine = {
            bestaetigt?.let { Bestaetigung(it) }
            zurueckgenommen?.let { Bestaetigung(it) }
            meldung?.let { Meldung(it) }
            fehler?.let { Meldung(it) }
            if (weg && bestaetigt == null) {
                // Only shown while nothing is confirmed, so a just-confirmed Luecke still shows
                // its confirmation and the withdraw button.
                Leerzustand(
                    stringResource(R.string.vt_luecke_weg),
                    stringResource(R.string.vt_luecke_weg_text),
                )
                // Returns early from the column lambda, so only the messages above and this empty
                // state are shown.
                return@ZweiSpalten
            }
            val s = seite
            if (s == null) {
                // Bei einem Fehler steht schon die Meldung da.
                if (fehler == null) {
                    // When there is no page and no error, a placeholder stands in, for example
                    // while the first load is still running.
                    Leerzustand(stringResource(R.string.ap_noch_nicht))
                }
                return@ZweiSpalten
            }
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Blank parts are dropped, so tag "Mo" with an empty zeit gives "Mo", and both
                // filled give "Mo, 8:00".
                Text(
                    listOf(s.tag, s.zeit).filter(String::isNotBlank).joinToString(", "),
                    modifier = Modifier.semantics { heading() },
                    color = tinte,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (s.name.isNotBlank()) {
                    Text(
                        s.name,
                        color = tinte,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // distinct() collapses equal parts, so if art and bereich hold the same text it
                // appears only once before the fuer line.
                Text(
                    listOf(
                        s.art,
                        s.bereich,
                        stringResource(R.string.vt_einsatz_zeile, s.fuer),
                    ).filter(String::isNotBlank).distinct().joinToString(" · "),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (s.kinder.isNotBlank()) {
                    Text(
                        stringResource(R.string.fa_kinder, s.kinder),
                        color = tinte,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (s.ort.isNotBlank()) {
                Kopf(stringResource(R.string.tz_ort_wort))
                Text(s.ort, color = tinte, style = MaterialTheme.typography.bodyMedium)
            }

            if (s.hinweise.isNotBlank()) {
                Kopf(stringResource(R.string.vt_luecke_hinweise))
                Text(
                    s.hinweise,
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // „Dein Tag": was kommt davor, was danach.
            if (s.kann && bestaetigt == null) {
                Kopf(stringResource(R.string.vt_dein_tag))
                // With neither neighbour, one combined "empty day" line is shown instead of two
                // "nothing" lines.
                if (s.davor == null && s.danach == null) {
                    Text(
                        stringResource(R.string.vt_tag_leer),
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (s.davor != null || s.danach != null) {
                    // The elvis fallback fires only when davor is null, because a let around a
                    // composable call returns Unit, which is never null.
                    s.davor?.let { NachbarZeile(R.string.vt_davor, it) }
                        ?: Text(
                            stringResource(R.string.vt_davor_nichts),
                            color = tinte,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    s.danach?.let { NachbarZeile(R.string.vt_danach, it) }
                        ?: Text(
                            stringResource(R.string.vt_danach_nichts),
                            color = tinte,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                }
            }

            if (bestaetigt != null) {
                // Once confirmed, only the withdraw button is offered, and it is disabled while an
                // action is still running.
                Zweitknopf(
                    stringResource(R.string.vt_doch_nicht),
                    { zuruecknehmenFragen = true },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !blockiert,
                )
            } else {
                // Warum nicht einspringen geht, steht direkt über dem Knopf.
                if (!s.kann && s.grund.isNotBlank()) {
                    // Shown only when einspringen is not allowed and the page gives a reason.
                    Text(s.grund, color = warnen, style = MaterialTheme.typography.bodyMedium)
                }
                // Disabled both when the page forbids einspringen and while a request is running.
                Hauptknopf(
                    stringResource(R.string.vt_einspringen),
                    { einspringenFragen = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = s.kann && !blockiert,
                )
            }

            s.anschrift?.let { anschrift ->
                Kopf(stringResource(R.string.fa_anschrift))
                Text(
                    anschrift,
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button's accessibility text names the person from s.name and not the
                // address.
                Zweitknopf(
                    stringResource(R.string.weg_zeigen),
                    { wegZeigen(context, anschrift) },
                    zeichen = R.drawable.ic_weg,
                    beschreibung = stringResource(R.string.weg_zu, s.name),
                )
            }
            if (s.kann && s.bereichKurz == "umg") {
                // Compared against the literal short code, and shown whether or not an anschrift
                // is present.
                Text(
                    stringResource(R.string.fa_umgang_ohne_anschrift),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (s.personen.isNotEmpty()) {
                Kopf(stringResource(R.string.fa_personen))
                // One card per entry, in list order.
                s.personen.forEach { PersonKarte(it) }
            }
        },
    )
    }

    // Read again outside the Seite content; if seite turns null while a flag is still set, the
    // dialog disappears but the flag stays true.
    val s = seite
    if (einspringenFragen && s != null) {
        // Frage und Woche, leere Teile fallen weg.
        val einspringenFrage = stringResource(R.string.vt_einspringen_frage)
        // If woche is blank, only the question remains, without a trailing space.
        val frage = listOf(einspringenFrage, s.woche)
            .filter { it.isNotBlank() }.joinToString(" ")
        val rfKnopf = stringResource(R.string.vt_luecke_ja)
        Rueckfrage(frage, rfKnopf,
            {
                // Clearing the flag first closes the dialog before the request starts.
                einspringenFragen = false
                // Set before launching, so both buttons are disabled in the same frame the dialog
                // closes.
                blockiert = true
                // The coroutine belongs to this composition's scope and is cancelled when the page
                // leaves the screen.
                scope.launch {
                    // lueckeEintragen takes bestaetigtStand before zurueckgenommenStand, while
                    // lueckeAbsagen below takes them the other way round, so each argument order
                    // must match its own helper.
                    lueckeEintragen(
                        sitzung, luecke, bestaetigtStand, zurueckgenommenStand, meldungStand, laedt,
                        seiteStand, fehlerStand, wegStand, keinNetz, serverFehler, nichtGesendet, blockiertStand,
                    )
                }
            },
            { einspringenFragen = false })
    }

    // Uses s.fuer in the question, and needs a loaded page just like the einspringen dialog.
    if (zuruecknehmenFragen && s != null) {
        Rueckfrage(
            stringResource(R.string.vt_doch_nicht_frage, s.fuer),
            stringResource(R.string.vt_doch_nicht_ja),
            {
                zuruecknehmenFragen = false
                // Set in the same step as closing the dialog, so both action buttons are already
                // disabled in the frame where it disappears.
                blockiert = true
                scope.launch {
                    lueckeAbsagen(
                        sitzung, luecke, zurueckgenommenStand, bestaetigtStand, meldungStand, laedt,
                        seiteStand, fehlerStand, wegStand, keinNetz, serverFehler, nichtGesendet, blockiertStand,
                    )
                }
            },
            { zuruecknehmenFragen = false })
    }
}

/** Die eigene Spalte der Seite; ihre Teile stehen untereinander. */
@Composable
private fun ZweiSpalten(meine: @Composable () -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { meine() }

/** Zeigt den Weg zur [anschrift] in der Karten-App. */
private fun wegZeigen(context: Context, anschrift: String) =
    oeffnen(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(anschrift))))
