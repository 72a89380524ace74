/*
 * Renders the body of the card that links a scanned code to one of the listed people, and picks
 * one view from state that the caller owns and passes in as mutable holders. A status string
 * decides first: "verbunden", "abgelehnt" or "abgelaufen" each show a final message. Otherwise a
 * pending request id above zero shows the waiting row, a scan shows its candidates as radio rows,
 * and with neither a hint is shown. The send button launches verbindenAnfragen in the given scope
 * and hands it the same holders, so its results come back through them. The cancel button resets
 * most of those holders.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.MeScan
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Inhalt der Karte, über die sich ein gescannter Code mit einer Person verbinden lässt. */
@Composable
fun ColumnScope.meVerbindenBereichCardContent(
    scope: CoroutineScope,
    sitzung: Sitzung,
    familie: String,
    onScannen: () -> Unit,
    meScan: MutableState<MeScan?>,
    meStatus: MutableState<String?>,
    meVerbindenZiel: MutableIntState,
    meAnfrageId: MutableIntState,
    meBusy: MutableState<Boolean>,
    meCode: MutableState<String?>,
    meFehler: MutableState<String?>,
    bestaetigt: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.me_verbinden),
            modifier = Modifier.semantics { heading() },
            color = tinte,
            style = MaterialTheme.typography.titleMedium,
        )
        // Read once into a local val so that later branches work on one value and the compiler can
        // smart-cast it to non-null in the scan branch.
        val scan = meScan.value
        // Status checks come before the request id, so a final outcome wins over waiting: status
        // "abgelehnt" with request id 7 shows the rejection, not the waiting row.
        if (meStatus.value == "verbunden") {
            Bestaetigung(stringResource(R.string.me_verbunden))
        } else if (meStatus.value == "abgelehnt") {
            // The rejected person is looked up in the current scan by the selected id; with no
            // scan or no matching id, orEmpty still gives the string resource a value instead of
            // null.
            val person = scan?.personen?.firstOrNull { it.id == meVerbindenZiel.intValue }
            Meldung(stringResource(R.string.me_abgelehnt, person?.name.orEmpty()))
        } else if (meStatus.value == "abgelaufen") {
            Meldung(stringResource(R.string.me_abgelaufen))
        } else if (meAnfrageId.intValue > 0) {
            // Anfrage ist verschickt, die Zustimmung steht noch aus
            Row(verticalAlignment = Alignment.CenterVertically) {
                EvmenixSchleife(modifier = Modifier.padding(end = 12.dp))
                // A polite live region lets accessibility services announce this text when it
                // appears without interrupting current speech.
                Text(
                    text = stringResource(R.string.me_wartet),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (scan !== null) {
            Text(
                text = stringResource(R.string.me_in_der_app, scan.name, scan.geburtsdatum),
                color = tinte,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(R.string.me_wer_ist_es),
                modifier = Modifier.semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleSmall,
            )
            // A row counts as selected purely by id equality with meVerbindenZiel, so selection
            // survives recomposition without any per-row state.
            scan.personen.forEach { person ->
                val gewaehlt = meVerbindenZiel.intValue == person.id
                // Both the whole row (given the radio-button role for accessibility) and the
                // RadioButton itself set the same id, so a tap on either selects the person.
                Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(
                                if (gewaehlt) famBlauHell else karte,
                                knopfForm,
                            )
                            .border(
                                1.dp,
                                if (gewaehlt) famBlauGedrueckt else kartenlinie,
                                knopfForm,
                            )
                            .clickable(role = Role.RadioButton) { meVerbindenZiel.intValue = person.id }
                            .padding(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = gewaehlt,
                            onClick = { meVerbindenZiel.intValue = person.id },
                        )
                        Column(Modifier.weight(1f)) {
                            val geburt = person.geburtsdatum
                            // The birth suffix is added only for a non-blank date: name "Anna"
                            // with a blank date shows just "Anna".
                            Text(
                                text =
                                    person.name +
                                        if (geburt.isNotBlank()) ", geb. $geburt" else "",
                                color = tinte,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Only "ja" and "offen" have their own texts; every other value,
                            // including "name" and "nein", shows the me_passt_nicht text. Only
                            // "ja" gets the erledigt colour, so "offen" is shown in the warning
                            // colour too.
                            Text(
                                text =
                                    when (person.passt) {
                                        "ja" -> stringResource(R.string.me_passt)
                                        "offen" -> stringResource(R.string.me_passt_offen)
                                        else -> stringResource(R.string.me_passt_nicht)
                                    },
                                color = if (person.passt == "ja") erledigt else warnen,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // Null when no candidate carries the selected id; the warnings, the consent hint and
            // the send button below all depend on this lookup.
            val gewaehlteKandidatin = scan.personen.firstOrNull { it.id == meVerbindenZiel.intValue }
            // "name" adds a highlighted warning that carries the candidate's hint, but still
            // allows sending.
            if (gewaehlteKandidatin?.passt == "name") {
                Text(
                    text = stringResource(R.string.me_passt_name, gewaehlteKandidatin.hinweis),
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(warnenGrund, knopfForm)
                            .padding(10.dp),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // "nein" shows the hint as a message, and the checks below also hide the consent text
            // and disable sending.
            if (gewaehlteKandidatin?.passt == "nein") {
                Meldung(stringResource(R.string.me_passt_nein, gewaehlteKandidatin.hinweis))
            }
            // Any selected candidate other than "nein" gets the note naming who must agree
            // afterwards.
            if (gewaehlteKandidatin != null && gewaehlteKandidatin.passt != "nein") {
                Text(
                    text = stringResource(R.string.me_danach_zustimmen, gewaehlteKandidatin.name),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Enabled only while not busy and with a selected candidate whose passt is not "nein".
            Hauptknopf(
                text = stringResource(R.string.me_anfrage_schicken),
                onClick = {
                    scope.launch {
                        // Without a stored code the coroutine ends here and nothing is sent.
                        val code = meCode.value ?: return@launch
                        // Clears the previous error first, so an old message is not shown next to
                        // the new attempt.
                        meFehler.value = null
                        // Receives the state holders themselves, so whatever it writes to busy,
                        // target, request id, status or error recomposes this card.
                        verbindenAnfragen(sitzung, code, familie, meBusy, meVerbindenZiel, meAnfrageId, meStatus, meFehler)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !meBusy.value && gewaehlteKandidatin != null && gewaehlteKandidatin.passt != "nein",
            )
        } else {
            Text(
                text = stringResource(R.string.me_verbinden_hinweis),
                color = tinte,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The error shows below whichever branch is active. Two server codes share one text, and
        // any code not listed falls back to the generic server error.
        meFehler.value?.let { fehler ->
            Meldung(
                when (fehler) {
                    "passt_nicht" -> stringResource(R.string.me_passt_nicht)
                    "zeichen" -> stringResource(R.string.me_fehler_zeichen)
                    "aus" -> stringResource(R.string.me_fehler_aus)
                    "fremd" -> stringResource(R.string.me_fehler_fremd)
                    "gesperrt" -> stringResource(R.string.me_fehler_gesperrt)
                    "nicht_umgang", "nicht_da" -> stringResource(R.string.me_fehler_nicht_da)
                    else -> stringResource(R.string.fehler_server)
                },
            )
        }
        // Shown only while busy before a request id exists; once the id is set, the waiting branch
        // can show its own EvmenixSchleife instead.
        if (meBusy.value && meAnfrageId.intValue == 0) EvmenixSchleife()
        // The scan button is hidden only when a request id is set and the status is exactly
        // "wartet"; with id 5 and status null it still shows.
        if (meAnfrageId.intValue == 0 || meStatus.value != "wartet") {
            Zweitknopf(
                text = stringResource(R.string.me_verbinden_scannen),
                onClick = onScannen,
                modifier = Modifier.fillMaxWidth(),
                enabled = !meBusy.value,
            )
        }
        // Cancelling clears the scan, code, request id, status, error and confirmation flag but
        // leaves meVerbindenZiel and meBusy as they are, so the old target id stays selected if a
        // new scan lists a person with that id.
        TextButton(
            onClick = {
                bestaetigt.value = false
                meScan.value = null
                meCode.value = null
                meAnfrageId.intValue = 0
                meStatus.value = null
                meFehler.value = null
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(stringResource(R.string.me_abbrechen), color = tinteLeise)
        }
    }
}
