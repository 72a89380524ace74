/*
 * Shows the user's own absences and requests, and collects a new absence through a form. The list
 * page keeps its loading, question, message and sending flags in remembered state. A counter
 * drives a LaunchedEffect that reloads both lists through the Sitzung. A healthy report first
 * passes a confirmation dialog, then a coroutine hands the state holders to
 * abwesenheitGesundMelden. The form page keeps its inputs in saveable state and passes them to
 * abwesenheitEintragen, which reports back through callbacks that set the result and the sending
 * flag.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Die eigenen Abwesenheiten und Anträge ([Sitzung.abwesenheiten], [Sitzung.antraege]). Eine
 * laufende Krankmeldung lässt sich nach einer Rückfrage gesund melden; [onMelden] öffnet das
 * Formular für eine neue Abwesenheit.
 */
@Composable
fun AbwesenheitSeite(sitzung: Sitzung, innen: PaddingValues, onMelden: () -> Unit) {
    // Each server answer to a healthy report bumps neu, which loads the lists again.
    val neu = remember { mutableStateOf(0) }
    // True only while abwesenheitenLaden runs; it is handed to Seite as the loading flag.
    val laedt = remember { mutableStateOf(false) }
    // While frage is non-null, the Rueckfrage dialog at the end of this function is shown, and it
    // sends exactly this question.
    val frage = remember { mutableStateOf<Rueckfrage?>(null) }
    // satz holds the last confirmation and fehler the last error; both are cleared before each
    // send, so an old outcome never stands next to a new one.
    val satz = remember { mutableStateOf<String?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    // While true, every healthy button is disabled, so a second tap cannot start another report
    // for the same or another absence.
    val sendet = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Strings are resolved here during composition because stringResource cannot be called from
    // the coroutine that needs them later.
    val nichtGesendet = stringResource(R.string.nicht_gesendet_netz)
    val serverFehler = stringResource(R.string.fehler_server)

    // Keyed on neu.value, so the effect runs once on entry and again whenever the counter changes.
    // A change during a load cancels the running load and starts a new one.
    LaunchedEffect(neu.value) {
        laedt.value = true
        sitzung.abwesenheitenLaden()
        laedt.value = false
    }

    // The refresh lambda only bumps neu; the reload itself happens in the effect above.
    Seite(innen, laedt.value, { neu.value++ }) {
        Hauptknopf(stringResource(R.string.ab_melden), onMelden, Modifier.fillMaxWidth())
        satz.value?.let { Bestaetigung(it) }
        fehler.value?.let { Meldung(it) }
        // The empty state appears only when both lists are empty; a page with only requests skips
        // it.
        if (sitzung.abwesenheiten.isEmpty() && sitzung.antraege.isEmpty()) {
            Leerzustand(stringResource(R.string.ab_leer))
        }
        for (a in sitzung.abwesenheiten) {
            Kasten {
                Text(a.grund, color = tinte, style = MaterialTheme.typography.titleMedium)
                // Blank parts are dropped before joining, so an empty dauer leaves just the
                // period, with no trailing separator.
                Text(
                    listOf(zeitraum(a.von, a.bis), a.dauer).filter { it.isNotBlank() }.joinToString(" · "),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // gesundMoeglich decides whether the button exists at all. The request body
                // carries only the absence id.
                if (a.gesundMoeglich) {
                    Zweitknopf(
                        stringResource(R.string.ab_wieder_gesund),
                        { frage.value = Rueckfrage.Gesund(JSONObject().put("id", a.id)) },
                        enabled = !sendet.value,
                    )
                }
            }
        }
        // The requests heading is drawn only when there is at least one request.
        if (sitzung.antraege.isNotEmpty()) {
            Kopf(stringResource(R.string.ab_antraege_kopf))
            for (a in sitzung.antraege) {
                Kasten {
                    Text(a.grund, color = tinte, style = MaterialTheme.typography.titleMedium)
                    Text(
                        listOf(zeitraum(a.von, a.bis), a.stand, a.kette).filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = tinteLeise,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // Read once into a local, so the confirm lambda keeps this question even after frage is set
    // back to null.
    val offen = frage.value
    if (offen != null) {
        Rueckfrage(
            stringResource(R.string.ab_wieder_gesund_frage),
            stringResource(R.string.ab_wieder_gesund),
            {
                // The dialog is closed and the flags are reset before the coroutine starts, so the
                // sending state shows at once.
                frage.value = null
                sendet.value = true
                satz.value = null
                fehler.value = null
                scope.launch {
                    abwesenheitGesundMelden(sitzung, offen, satz, fehler, neu, nichtGesendet, serverFehler, sendet)
                }
            },
            { frage.value = null },
        )
    }
}

/** „14.03. – 18.03.“; ein fehlendes Ende fällt weg, ein einzelner Tag steht nur einmal da. */
private fun zeitraum(von: String, bis: String): String =
    listOf(datumKurz(von), datumKurz(bis)).filter { it.isNotBlank() }.distinct().joinToString(" – ")

/**
 * Eine Abwesenheit eintragen: Krankheit wird gleich gemeldet, alles andere beantragt
 * ([abwesenheitEintragen]). Nimmt der Server sie an, geht es mit [onFertig] zurück.
 */
@Composable
fun AbwesenheitEintragenSeite(sitzung: Sitzung, innen: PaddingValues, onFertig: () -> Unit) {
    // Inputs use rememberSaveable and survive rotation; the result and the sending flag use plain
    // remember and start empty again.
    var art by rememberSaveable { mutableStateOf(Art.Krank) }
    // Defaults to today as ISO text (yyyy-MM-dd). The field is free text, so whatever is typed is
    // sent after trimming.
    var von by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var bis by rememberSaveable { mutableStateOf("") }
    var anmerkung by rememberSaveable { mutableStateOf("") }
    // Pairs success with the text to show; null means there is nothing to show yet.
    var ergebnis by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var sendet by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val serverFehler = stringResource(R.string.fehler_server)
    val nichtAngekommen = stringResource(R.string.ab_nicht_angekommen)

    // A fixed false loading flag and a no-op refresh, because this page loads nothing.
    Seite(innen, false, {}) {
        Kopf(stringResource(R.string.ab_was))
        for (a in Art.entries) {
            // The whole row is selectable with the radio-button role, so a tap anywhere on it
            // picks the kind.
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(art == a, role = Role.RadioButton) { art = a },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null, so the RadioButton takes no clicks of its own; the row handles
                // them and is read out as one control.
                RadioButton(art == a, onClick = null)
                Column(Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp)) {
                    Text(stringResource(a.wort), color = tinte, style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(a.unter), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Kopf(stringResource(R.string.ab_welche_tage))
        OutlinedTextField(
            value = von,
            onValueChange = { von = it },
            label = { Text(stringResource(R.string.ab_von)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint under the end field appears only for sickness.
        OutlinedTextField(
            value = bis,
            onValueChange = { bis = it },
            label = { Text(stringResource(R.string.ab_bis)) },
            supportingText = if (art.krank) ({ Text(stringResource(R.string.ab_bis_krank)) }) else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Eine Krankmeldung geht ohne Anmerkung hinaus, daher nur bei Anträgen.
        if (!art.krank) {
            OutlinedTextField(
                value = anmerkung,
                onValueChange = { anmerkung = it },
                label = { Text(stringResource(R.string.ab_warum)) },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A true result shows a confirmation, a false one an error.
        ergebnis?.let { (ok, text) -> if (ok) Bestaetigung(text) else Meldung(text) }
        Hauptknopf(
            stringResource(
                when {
                    // sendet is checked first, so during a send the label shows the sending text
                    // whatever kind is chosen.
                    sendet -> R.string.ab_sendet
                    art.krank -> R.string.ab_krank_senden
                    else -> R.string.ab_antrag_senden
                },
            ),
            {
                // The old result is cleared before launching, so a retry never shows a stale
                // message.
                sendet = true
                ergebnis = null
                scope.launch {
                    // Both dates are trimmed here; the note is passed as typed.
                    abwesenheitEintragen(
                        sitzung, art, von.trim(), bis.trim(), anmerkung,
                        { e ->
                            ergebnis = e
                            // The page leaves through onFertig only on success. On failure the
                            // message stays and the form can be sent again.
                            if (e.first) onFertig()
                        },
                        serverFehler, nichtAngekommen,
                        { sendet = it },
                    )
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !sendet,
        )
    }
}
