/*
 * Shows a Compose form for requesting a new appointment. It first loads the families the user may
 * book for and keeps only those whose bereichKurz is "spf", then reads a selection for the current
 * target family from "termine/auswahl/<id>". While family, date or times change, a delayed check
 * posts the data with nur_pruefen to "termine" and shows the answer's message when it is not ok.
 * The submit button builds a single appointment with bis, or a series with dauer_minuten, and
 * passes it to absender.abschicken together with the outside-core-time flag. The same Absender
 * instance is given to UeberschneidungFrage.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * s supplies the starting day, start and end, and fk; when fk is above 0 the families come from
 * familienVon(fk), and fk is added to both the check and the final request.
 */
@Composable
fun TerminNeuSeite(sitzung: Sitzung, s: TerminNeu, innen: PaddingValues, onFertig: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one Absender across recompositions, so its sendet state stays the same while
    // a request is running; it is built with the "termine" path and onFertig.
    val absender = remember { Absender(sitzung, "termine", "", onFertig) }
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the onClick lambda.
    val abNichtAngekommen = stringResource(R.string.ab_nicht_angekommen)
    val fehlerServer = stringResource(R.string.fehler_server)
    // kinder stays null while loading and is not saveable, so it is loaded again after recreation;
    // null is also what shows the spinner below.
    var kinder by remember { mutableStateOf<List<Familie>?>(null) }
    var familie by rememberSaveable { mutableStateOf("") }
    var eigene by rememberSaveable { mutableStateOf(false) }
    var hinweis by rememberSaveable { mutableStateOf("") }
    var zeitHinweis by rememberSaveable { mutableStateOf("") }
    var datum by rememberSaveable { mutableStateOf(s.tag) }
    var von by rememberSaveable { mutableStateOf(s.vonVoll) }
    var bis by rememberSaveable { mutableStateOf(s.bisVoll) }
    var mehrfachBeschreibung by rememberSaveable { mutableStateOf("") }
    // Holds (ok, meldung) from the last check and is reset to null each time the check's keys
    // change.
    var warnung by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var eingabe by rememberSaveable { mutableStateOf("") }
    var mehrfachDauer by rememberSaveable { mutableStateOf("") }
    var beschreibung by rememberSaveable { mutableStateOf("") }
    var auswahl by remember { mutableStateOf<JSONObject?>(null) }
    var ohneNetz by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition; without fk, the family list depends on whether
    // the current tag has leitung. If exactly one family remains after filtering, it is
    // preselected, and a failed load sets ohneNetz so the spinner becomes an error line.
    LaunchedEffect(Unit) {
        val ergebnis = if (s.fk > 0) sitzung.familienVon(s.fk)
        else sitzung.familien(sitzung.tag?.leitung == true)
        ergebnis.onSuccess { geladen ->
            kinder = geladen.familien.filter { it.bereichKurz == "spf" }
            if (kinder?.size == 1) familie = kinder!![0].id
        }.onFailure { ohneNetz = true }
    }
    val liste = kinder
    // An empty list leaves nobody to choose, so booking without a family is switched on.
    LaunchedEffect(liste) { if (liste?.isEmpty() == true) eigene = true }
    // With no family chosen, the first listed one is used so auswahl can load early; for example,
    // familie "" with families A and B loads A's selection.
    val ziel = familie.ifEmpty { liste?.firstOrNull()?.id ?: "" }
    // Restarts on every change of ziel; a failed read leaves the previous auswahl in place.
    LaunchedEffect(ziel) {
        if (ziel.isEmpty()) return@LaunchedEffect
        val ergebnis = sitzung.lesen("termine/auswahl/$ziel")
        ergebnis.onSuccess { auswahl = it }
    }
    // die Zeit vorab nur prüfen lassen, ohne zu speichern
    LaunchedEffect(eigene, familie, datum, von, bis) {
        warnung = null
        // No check runs without a family (unless eigene) or when the end is not after the start;
        // warnung was already cleared above.
        if ((!eigene && familie.isEmpty()) || bis <= von) return@LaunchedEffect
        // A change to any key cancels this coroutine during the wait, so quick edits send only the
        // last state.
        delay(400)
        val daten = JSONObject().put("tag", datum).put("von", von).put("bis", bis).put("nur_pruefen", true)
        if (eigene) daten.put("ohne_familie", true) else daten.put("familie", familie)
        if (s.fk > 0) daten.put("fk", s.fk)
        val ergebnis = sitzung.schicken("termine", daten)
        // On failure warnung stays null and no warning is shown.
        ergebnis.onSuccess { warnung = it.ok to it.meldung }
    }
    // Only family bookings get this flag; with eigene it is always false.
    val ausserhalb = !eigene
        && ausserhalbKernzeit(datum, von, bis)
        && beschreibung.isBlank()   // außer es gibt eine Beschreibung
    val ungueltig = bis <= von   // Ende nicht nach dem Beginn
    Formularseite(innen, {
        if (ungueltig) Text(
            stringResource(R.string.termin_bis_vor_von),
            color = MaterialTheme.colorScheme.error, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        )
        // Only a not-free answer prints its message; the meldung of an ok answer is not shown.
        warnung?.let { (frei, meldung) -> if (!frei) FehlerZeile(meldung) }
        // Submitting needs a valid time range and either a chosen child, booking without a family,
        // or a non-empty hint. A duration that is not a whole number sends a single appointment
        // with "bis" instead of a series.
        SchaltflaecheUnten(absender.sendet,
            !ungueltig && (eigene || familie.isNotEmpty() || hinweis.isNotEmpty()),
            onClick = {
                val dauer = mehrfachDauer.toIntOrNull()
                val daten = JSONObject().put("tag", datum).put("von", von)
                if (dauer != null) daten.put("mehrfach", true)
                    .put("beschreibung", mehrfachBeschreibung.trim())
                    .put("dauer_minuten", dauer)
                else daten.put("bis", bis)
                    .let { if (beschreibung.isBlank()) it else it.put("beschreibung", beschreibung.trim()) }
                if (eigene) daten.put("ohne_familie", true) else daten.put("familie", familie)
                if (s.fk > 0) daten.put("fk", s.fk)
                // außerhalb der Kernzeit ohne Beschreibung: speichern mit Rückfrage
                absender.abschicken(scope, daten, ausserhalb, abNichtAngekommen, fehlerServer)
            }) {
            // The label switches to R.string.aendern as soon as the description has any
            // non-whitespace text.
            Text(stringResource(
                if (beschreibung.trim().isBlank()) R.string.termin_anfragen else R.string.aendern,
            ))
        }
    }, {
        if (liste == null) {
            if (ohneNetz) FehlerZeile(abNichtAngekommen) else CircularProgressIndicator()
        } else Column(Modifier.padding(bottom = 24.dp)) {
            HinweisKarte(
                Icons.Default.Star, MaterialTheme.colorScheme.tertiary,
                stringResource(R.string.termin_hinweis_extra),
                Modifier.padding(bottom = 10.dp),
            )
            // Choosing a child turns off booking without a family and clears the series
            // description.
            KindFeld(liste, familie, eigene) { neueWahl ->
                familie = neueWahl; eigene = false; mehrfachBeschreibung = ""
            }
            // ein Anklicken wählt den Tag und, wenn es passt, gleich die Zeit
            KarteDatum(datum) { neuer ->
                datum = neuer; mehrfachBeschreibung = ""
                // Only von is moved when a matching time is found; bis keeps its value, so the
                // range can end up with the bis-before-von message.
                val gefasst = passenderTermin(auswahl, neuer)
                if (gefasst != null) von = gefasst
            }
            Row(
                Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                KarteZeit(von, Modifier.weight(1f)) { von = it }
                KarteZeit(bis, Modifier.weight(1f)) { bis = it }
            }
            // zeitHinweis takes precedence over hinweis, and the primary colour is used whenever
            // zeitHinweis is shown or hinweis is empty.
            if (zeitHinweis.isNotEmpty() || hinweis.isNotEmpty()) {
                Text(
                    zeitHinweis.ifEmpty { hinweis },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (hinweis.isEmpty() || zeitHinweis.isNotEmpty())
                        MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Beschreibung nur, wenn der Tag sie vorsieht
            if (sitzung.tag?.beschreibung == true)
                OutlinedTextField(beschreibung, { beschreibung = it },
                    label = { Text(stringResource(R.string.termin_beschreibung)) },
                    placeholder = { Text(stringResource(R.string.termin_beschreibung_ph)) },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    minLines = 3, singleLine = false)
            // The series section needs the tag to allow mehrfach, a family booking, and at least
            // two entries in auswahl's "passend" array; a missing array or a null auswahl counts
            // as 0.
            if (sitzung.tag?.mehrfach == true && !eigene
                && (auswahl?.optJSONArray("passend")?.length() ?: 0) >= 2) {
                HorizontalDivider(Modifier.padding(bottom = 12.dp))
                Texttitel(stringResource(R.string.termin_mehrfach_titel))
                Text(
                    stringResource(R.string.termin_mehrfach_hinweis),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(mehrfachBeschreibung, { mehrfachBeschreibung = it },
                    label = { Text(stringResource(R.string.termin_mehrfach_beschreibung)) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                // The number keyboard does not restrict the text; input that is not a whole number
                // makes toIntOrNull return null, so submitting sends a single appointment.
                OutlinedTextField(mehrfachDauer, { mehrfachDauer = it },
                    label = { Text(stringResource(R.string.termin_mehrfach_dauer)) },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        }
    })
    // Receives the same Absender instance whose abschicken the submit button calls.
    UeberschneidungFrage(absender)
}
