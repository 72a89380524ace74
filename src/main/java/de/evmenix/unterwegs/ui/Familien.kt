/*
 * Compose screens for a list of families and for one family's details, both loading their data
 * from the given Sitzung. FamilienReiter fetches a Familienliste for the current filter, offers a
 * toggle between the two filters when the result allows it, and shows families grouped by area,
 * followed by substitutions. Tapping a card hands the Familie to onOeffnen. FamilieSeite loads a
 * FamilieGanz by id and shows its details, address, people and record links, passing navigation
 * targets to onSeite. Marken, FamilienKarte and PersonKarte are shared rendering pieces, and each
 * screen keeps its own remembered state.
 */
package de.evmenix.unterwegs.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.FamilieGanz
import de.evmenix.unterwegs.daten.Familienliste
import de.evmenix.unterwegs.daten.Marke
import de.evmenix.unterwegs.daten.Person
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.umgangKante
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import kotlinx.coroutines.launch

@Composable
fun FamilienReiter(
    sitzung: Sitzung,
    innen: PaddingValues,
    alle: Boolean,
    onAlle: (Boolean) -> Unit,
    onOeffnen: (Familie) -> Unit,
) {
    // Null means no list is shown for the current filter yet. It is reset to null whenever the
    // filter changes, so the other filter's list never stays on screen.
    var liste by remember { mutableStateOf<Familienliste?>(null) }
    // Set on a failed load and cleared on a successful one. A list from an earlier success is
    // kept, so the screen can show old data together with an offline notice.
    var ohneNetz by remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator.
    var laedt by remember { mutableStateOf(false) }
    // Holds the newest value of alle even inside a coroutine that started earlier. laden compares
    // against it after its request returns.
    val aktuellAlle by rememberUpdatedState(alle)
    val scope = rememberCoroutineScope()
    // Captures the filter before the suspending call and checks it afterwards. For example, if the
    // user switches from 'meine' to 'alle' while the 'meine' request is still running, fuer is
    // false but aktuellAlle is true, so the result is discarded.
    suspend fun laden() {
        laedt = true
        val fuer = alle
        val ergebnis = sitzung.familien(fuer)
        // A result for a filter that is no longer selected is dropped.
        if (fuer != aktuellAlle) return
        ergebnis
            .onSuccess { liste = it; ohneNetz = false }
            .onFailure { ohneNetz = true }
        laedt = false
    }
    // Keyed on alle, so each filter change cancels the previous effect and starts a fresh load
    // from an empty screen. Refreshes launched by pull-to-refresh run in scope and are not
    // cancelled this way, which is why laden checks the filter itself.
    LaunchedEffect(alle) {
        liste = null
        laden()
    }

    // The spinner shows only while a list is already visible. On the first load the empty-state
    // message is shown instead.
    PullToRefreshBox(
        isRefreshing = laedt && liste != null,
        onRefresh = { scope.launch { laden() } },
        modifier = Modifier.fillMaxSize().padding(innen),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
        // Local copy of the delegated state, so the checks below can smart-cast it.
        val l = liste
        // The toggle appears only when the loaded list says both views are possible. No toggle is
        // shown before the first successful load.
        if (l?.alleMoeglich == true) {
            val labels = listOf(
                stringResource(R.string.fa_meine),
                stringResource(R.string.fa_alle),
            )
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Index 0 is 'meine' and index 1 is 'alle'. With alle = false, (0 == 1) == false
                // holds, so index 0 is selected. onAlle only reports the choice, and the caller
                // must pass the new alle back in to trigger a reload.
                labels.forEachIndexed { index, label ->
                    SegmentedButton(
                        selected = (index == 1) == alle,
                        onClick = { onAlle(index == 1) },
                        shape = SegmentedButtonDefaults.itemShape(index, labels.size, knopfForm),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = famBlauHell,
                            activeContentColor = famBlauGedrueckt,
                            activeBorderColor = rand,
                            inactiveContainerColor = karte,
                            inactiveContentColor = tinte,
                            inactiveBorderColor = rand,
                        ),
                        modifier = Modifier.heightIn(min = 48.dp),
                        icon = {},
                        label = { Text(label, style = MaterialTheme.typography.labelLarge) },
                    )
                }
            }
        }

        when {
            // The branches are checked in order. No list plus a failure shows the offline message,
            // no list otherwise shows the not-yet-loaded message, and a list with neither families
            // nor substitutions shows the empty-state title and text.
            l == null && ohneNetz -> Leerzustand(stringResource(R.string.fa_ohne_netz))
            l == null -> Leerzustand(stringResource(R.string.fa_noch_nichts))
            l.familien.isEmpty() && l.vertretungen.isEmpty() -> Leerzustand(
                stringResource(R.string.fa_leer_titel),
                stringResource(R.string.fa_leer_text),
            )
            else -> {
                // Reached when an earlier list is still shown but the latest refresh failed.
                if (ohneNetz) Meldung(stringResource(R.string.fa_ohne_netz))
                // Familien nach Bereich gruppiert, jeder Bereich mit Überschrift.
                for (bereich in listOf("spf", "umg")) {
                    val gruppe = l.familien.filter { it.bereichKurz == bereich }
                    if (gruppe.isEmpty()) continue
                    // The heading text comes from the first family of the group, so the label for
                    // the area is taken from the data.
                    Text(
                        gruppe.first().bereich,
                        style = MaterialTheme.typography.titleMedium,
                        color = tinte,
                        modifier = Modifier.padding(top = 6.dp).semantics { heading() },
                    )
                    gruppe.forEach { FamilienKarte(it) { onOeffnen(it) } }
                }
                // Vertretungen stehen unter den eigenen Familien.
                if (l.vertretungen.isNotEmpty()) {
                    Vertretungen(l.vertretungen, onOeffnen)
                }
            }
        }
        }
    }
}

/**
 * Families whose vertretung is null, or whose stand is anything other than "beendet", count as
 * current. Both groups are filtered from the same list and keep its order.
 */
@Composable
private fun Vertretungen(liste: List<Familie>, onOeffnen: (Familie) -> Unit) {
    val aktuell = liste.filter { it.vertretung?.stand != "beendet" }
    val beendet = liste.filter { it.vertretung?.stand == "beendet" }
    // Beendete Vertretungen sind eingeklappt, solange es aktuelle gibt.
    var frueherOffen by rememberSaveable { mutableStateOf(false) }
    Text(
        stringResource(R.string.fa_vertretungen),
        style = MaterialTheme.typography.titleMedium,
        color = tinte,
        modifier = Modifier.padding(top = 6.dp).semantics { heading() },
    )
    aktuell.forEach { f -> FamilienKarte(f) { onOeffnen(f) } }
    if (beendet.isNotEmpty()) {
        // The expand button appears only when both current and ended substitutions exist. When
        // there are no current ones, the ended ones are shown directly.
        if (aktuell.isNotEmpty()) {
            // The phrase built by anzahl gets its first character capitalized before it is placed
            // into the button string.
            val zahl = anzahl(beendet.size, "frühere Vertretung", "frühere Vertretungen")
                .replaceFirstChar { it.uppercase() }
            Zweitknopf(
                text = if (frueherOffen) stringResource(R.string.fa_vertretungen_weniger)
                else stringResource(R.string.fa_vertretungen_frueher, zahl),
                onClick = { frueherOffen = !frueherOffen },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            )
        }
        if (frueherOffen || aktuell.isEmpty()) {
            beendet.forEach { f -> FamilienKarte(f) { onOeffnen(f) } }
        }
        // This explanatory sentence is shown whenever ended substitutions exist, whether or not
        // they are expanded.
        Text(
            stringResource(R.string.fa_vertretungen_satz),
            style = MaterialTheme.typography.bodyMedium,
            color = tinteLeise,
        )
    }
}

/**
 * Renders nothing for an empty list. A ton of "rot" uses the error colours, "warn" uses the
 * warning colours, and any other value uses the muted ink on a filled surface.
 */
@Composable
private fun Marken(marken: List<Marke>) {
    if (marken.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        marken.forEach { m ->
            val (vorn, hinten) = when (m.ton) {
                "rot" -> fehler to fehlerGrund
                "warn" -> warnen to warnenGrund
                else -> tinteLeise to flaecheGefuellt
            }
            Text(
                text = m.text,
                color = vorn,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .background(hinten, knopfForm)
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun FamilienKarte(familie: Familie, onClick: () -> Unit) {
    // The whole card is one clickable target with a button role and a minimum height of 56 dp.
    Card(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        // Begleiteter Umgang bekommt eine eigene Randfarbe.
        border = BorderStroke(
            1.dp,
            if (familie.bereich == "Begleiteter Umgang") umgangKante else kartenlinie,
        ),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(
            // Karteninhalt wird als eine Einheit vorgelesen.
            Modifier.padding(14.dp).semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(familie.name, color = tinte, style = MaterialTheme.typography.titleMedium)
            familie.vertretung?.let { v ->
                Text(v.text, color = tinteLeise, style = MaterialTheme.typography.titleSmall)
            }
            // A blank kinder value leaves out the children line entirely.
            if (familie.kinder.isNotBlank())
                Text(stringResource(R.string.fa_kinder, familie.kinder), color = tinte, style = MaterialTheme.typography.bodyMedium)
            // A null termin shows the no-appointment text in its place.
            Text(
                familie.termin?.let { stringResource(R.string.fa_naechster, it) }
                    ?: stringResource(R.string.fa_kein_termin),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
            familie.fachkraft?.let {
                Text(
                    stringResource(R.string.fa_zustaendig, it),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Graue Marken nur, wenn sie Vertretung oder Dokumentation betreffen.
            Marken(familie.marken.filter {
                // Every mark that is not grey is kept. For example, a grey "Vertretung bis
                // Freitag" is kept, a grey "Dokumentation offen" is kept, and a grey "Neu" is
                // dropped.
                !(it.ton == "grau" && !it.text.startsWith("Vertretung")
                        && !it.text.contains("Dokumentation"))
            })
        }
    }
}

/**
 * Loads once per id. Because alle is passed to the request but is not an effect key, a change of
 * alle alone does not reload the page.
 */
@Composable
fun FamilieSeite(sitzung: Sitzung, id: String, alle: Boolean, innen: PaddingValues, meldung: String? = null, onSeite: (DokuSeite) -> Unit = {}) {
    var daten by remember { mutableStateOf<FamilieGanz?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Both messages are resolved during composition, because stringResource cannot be called
    // inside the coroutine. The effect reads these captured values.
    val keinNetz = stringResource(R.string.fa_ohne_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    LaunchedEffect(id) {
        sitzung.familie(id, alle)
            .onSuccess { daten = it; fehler = null }
            .onFailure { fehler = if (ohneNetz(it)) keinNetz else serverFehler }
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(innen)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        meldung?.let { Bestaetigung(it) }
        fehler?.let { Meldung(it) }
        // Without data, the rest of the column is skipped. The loading message appears only when
        // there is no error; otherwise only the error Meldung is shown.
        val ganz = daten ?: run {
            if (fehler == null) Leerzustand(stringResource(R.string.fa_noch_nichts))
            return@Column
        }
        val f = ganz.familie
        Text(f.bereich, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
        // Opens the catch-up documentation page for this id, labelled with the family name.
        Zweitknopf(stringResource(R.string.dk_nachtragen), { onSeite(DokuSeite.Nachtragen(id, f.name)) })
        if (f.kinder.isNotBlank())
            Text(stringResource(R.string.fa_kinder, f.kinder), color = tinte, style = MaterialTheme.typography.bodyMedium)
        f.fachkraft?.let {
            Text(
                stringResource(R.string.fa_zustaendig, it),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Marken(f.marken)

        Text(
            text = f.termin?.let { stringResource(R.string.fa_naechster, it) }
                ?: stringResource(R.string.fa_kein_termin),
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Ids with the "fam-" prefix are treated as family-help records. Both callbacks pass id,
        // name and area to the target page.
        AkteBlock(
            familienhilfe = id.startsWith("fam-"),
            onVerlauf = { onSeite(DokuSeite.Verlauf(id, f.name, f.bereich)) },
            onUnterlagen = { onSeite(DokuSeite.Unterlagen(id, f.name, f.bereich)) },
        )

        // For the "umg" area, a hint is shown that explains why there is no address.
        if (f.bereichKurz == "umg")
            Text(
                stringResource(R.string.fa_umgang_ohne_anschrift),
                color = tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )

        ganz.anschrift?.let { adr ->
            Text(
                stringResource(R.string.fa_anschrift),
                style = MaterialTheme.typography.titleMedium,
                color = tinte,
                modifier = Modifier.padding(top = 6.dp).semantics { heading() },
            )
            Text(adr, color = tinte, style = MaterialTheme.typography.bodyMedium)
            // Uses a geo URI with a query, so map apps search for the encoded address text rather
            // than fixed coordinates. If no app can handle it, startActivity throws and the
            // exception is ignored.
            Zweitknopf(
                text = stringResource(R.string.weg_zeigen),
                onClick = {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(adr)))
                        )
                    } catch (_: Exception) {
                        // Ohne passende Karten-App passiert nichts.
                    }
                },
                zeichen = R.drawable.ic_weg,
                beschreibung = stringResource(R.string.weg_zu, f.name),
            )
        }

        Text(
            stringResource(R.string.fa_personen),
            style = MaterialTheme.typography.titleMedium,
            color = tinte,
            modifier = Modifier.padding(top = 6.dp).semantics { heading() },
        )
        if (ganz.personen.isEmpty())
            Text(stringResource(R.string.fa_keine_personen), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        ganz.personen.forEach { p -> PersonKarte(p) }

        // The MeKastenKarte is shown for every id. The connect section is added only for ids with
        // the "case-" prefix.
        MeKastenKarte(sitzung, id)
        if (id.startsWith("case-")) MeVerbindenBereich(sitzung, id)

        Text(
            stringResource(R.string.fa_mehr_am_rechner),
            style = MaterialTheme.typography.bodySmall,
            color = tinteLeise,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Shows one person. Name, role and reachability are grouped for screen readers, and the call
 * button sits outside that group so it stays a separate target.
 */
@Composable
fun PersonKarte(p: Person) {
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        border = BorderStroke(1.dp, kartenlinie),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Column(
                // Name, Rolle, Erreichbarkeit als eine Einheit vorlesen.
                Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(p.name, color = tinte, style = MaterialTheme.typography.titleSmall)
                if (p.rolle.isNotBlank())
                    Text(p.rolle, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                p.erreichbar?.let {
                    Text(
                        stringResource(R.string.fa_erreichbar, it),
                        color = tinte,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // With a null telefon, the let returns null and the elvis branch shows the no-phone
            // text instead of a button.
            p.telefon?.let { tel ->
                Zweitknopf(
                    text = stringResource(R.string.anrufen) + " · " + tel,
                    onClick = {
                        try {
                            // Keeps only digits and '+', so the dial URI gets a plain number. For
                            // example, "+1 (555) 010-99" becomes "+155501099".
                            val nummer = tel.filter { it.isDigit() || it == '+' }
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nummer")))
                        } catch (_: Exception) {
                            // Ohne passende Wähl-App passiert nichts.
                        }
                    },
                    zeichen = R.drawable.ic_anrufen,
                    beschreibung = stringResource(R.string.anrufen_wen, p.name),
                )
            } ?: Text(stringResource(R.string.kein_telefon), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        }
    }
}
