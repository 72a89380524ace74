/*
 * Builds the documentation pages for one appointment: whether it took place, the cancellation, a
 * contact record, the documentation sheet and a read-only entry. Each page keeps its inputs, error
 * text and a sending flag in remembered state, and resolves its error strings up front. It then
 * launches a coroutine that sends through the Sitzung or through a helper such as frageSenden,
 * which gets the state holders to update. Navigation goes through onWeiter with a DokuSeite value:
 * "no" on the question leads to Ausfall, and a finished sheet leads to Eintrag.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Die scrollbare Spalte der Doku-Seiten. */
@Composable
private fun DokuRahmen(innen: PaddingValues, inhalt: @Composable ColumnScope.() -> Unit) = Column(
    Modifier
        .fillMaxSize()
        .padding(innen)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .imePadding(),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    content = inhalt,
)

/**
 * Binds a MutableState<String> to a full-width text field. zeilen sets only the minimum height in
 * lines, so longer input still grows the field.
 */
@Composable
private fun Feld(wert: MutableState<String>, label: String, zeilen: Int = 1) = OutlinedTextField(
    value = wert.value,
    onValueChange = { wert.value = it },
    modifier = Modifier.fillMaxWidth(),
    label = { Text(label) },
    minLines = zeilen,
)

/** Vor der Dokumentation eines geplanten Termins: hat er stattgefunden, oder ist er ausgefallen? */
@Composable
fun FrageSeite(sitzung: Sitzung, frage: DokuSeite.Frage, innen: PaddingValues, onWeiter: (DokuSeite) -> Unit) {
    // FrageSeite, AusfallSeite and KontaktSeite share one pattern: an empty fehler means no error,
    // and sendet disables the buttons while a send runs.
    val scope = rememberCoroutineScope()
    val fehler = remember { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    // Resolved during composition because the coroutine cannot call stringResource.
    val keinNetz = stringResource(R.string.fehler_sendef)
    val serverFehler = stringResource(R.string.fehler_server_sendef)
    DokuRahmen(innen) {
        Text(stringResource(R.string.dk_stattgefunden_frage), color = tinte, style = MaterialTheme.typography.titleMedium)
        if (fehler.value.isNotEmpty()) Meldung(fehler.value)
        // "Yes" sends through frageSenden, which receives onWeiter and the state holders and
        // decides itself which page follows.
        Hauptknopf(
            stringResource(R.string.dk_ja),
            {
                // Set before launching, so both buttons are disabled at once and a double tap
                // cannot send twice.
                sendet.value = true
                fehler.value = ""
                scope.launch { frageSenden(sitzung, frage, onWeiter, fehler, keinNetz, serverFehler, sendet) }
            },
            Modifier.fillMaxWidth(),
            enabled = !sendet.value,
        )
        // "No" sends nothing and moves straight to the cancellation page with the same bereich, id
        // and title.
        Zweitknopf(
            stringResource(R.string.dk_nein),
            { onWeiter(DokuSeite.Ausfall(frage.bereich, frage.id, frage.titel)) },
            Modifier.fillMaxWidth(),
            enabled = !sendet.value,
        )
    }
}

/** Meldet einen Termin als ausgefallen, mit dem Grund. */
@Composable
fun AusfallSeite(sitzung: Sitzung, ausfall: DokuSeite.Ausfall, innen: PaddingValues, onWeiter: (DokuSeite) -> Unit) {
    val scope = rememberCoroutineScope()
    val grund = remember { mutableStateOf("") }
    val fehler = remember { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    // Die Antwort des Servers, sobald der Ausfall dokumentiert ist.
    val fertig = remember { mutableStateOf<String?>(null) }
    val keinNetz = stringResource(R.string.fehler_sendef)
    val serverFehler = stringResource(R.string.fehler_server_sendef)
    DokuRahmen(innen) {
        // Once fertig holds the server answer, only the confirmation is drawn. return@DokuRahmen
        // skips the form, so it cannot be sent a second time.
        fertig.value?.let {
            Bestaetigung(it)
            return@DokuRahmen
        }
        Text(stringResource(R.string.hinweis_wirklich_ausfall), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        // Two minimum lines for the reason; an empty reason is not rejected here.
        Feld(grund, stringResource(R.string.dk_absage_grund), 2)
        if (fehler.value.isNotEmpty()) Meldung(fehler.value)
        Hauptknopf(
            stringResource(R.string.dk_ausfall_eintragen),
            {
                sendet.value = true
                fehler.value = ""
                // Built at tap time from the current text, so edits made during the send do not
                // change what goes out.
                val inhalt = JSONObject().put("status", "ausgefallen").put("grund", grund.value)
                scope.launch {
                    // The callback stores the server answer in fertig, which switches the page to
                    // its confirmation.
                    ausfallSenden(sitzung, ausfall, inhalt, { fertig.value = it }, fehler, keinNetz, serverFehler, sendet)
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !sendet.value,
        )
    }
}

/** Dokumentiert eine Kontaktaufnahme: wann, wie und mit welchem Ergebnis. */
@Composable
fun KontaktSeite(sitzung: Sitzung, kontakt: DokuSeite.Kontakt, innen: PaddingValues, onWeiter: (DokuSeite) -> Unit) {
    val scope = rememberCoroutineScope()
    // Defaults to today in dd.MM.yyyy, the same display format the sheet uses; it stays editable
    // free text.
    val am = remember { mutableStateOf(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }
    val wie = remember { mutableStateOf("") }
    val ergebnis = remember { mutableStateOf("") }
    val fehler = remember { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    val fertig = remember { mutableStateOf<String?>(null) }
    val keinNetz = stringResource(R.string.fehler_sendef)
    val serverFehler = stringResource(R.string.fehler_server_sendef)
    DokuRahmen(innen) {
        // As on the cancellation page, a stored answer replaces the form with the confirmation.
        fertig.value?.let {
            Bestaetigung(it)
            return@DokuRahmen
        }
        Feld(am, stringResource(R.string.dk_wann))
        Feld(wie, stringResource(R.string.dk_wie))
        Feld(ergebnis, stringResource(R.string.dk_ergebnis), 3)
        if (fehler.value.isNotEmpty()) Meldung(fehler.value)
        Hauptknopf(
            stringResource(R.string.dk_versuch_eintragen),
            {
                sendet.value = true
                fehler.value = ""
                scope.launch {
                    // The state holders themselves are passed, so kontaktSenden reads whatever
                    // they hold when it runs.
                    kontaktSenden(sitzung, kontakt, am, wie, ergebnis, { fertig.value = it }, fehler, keinNetz, serverFehler, sendet)
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !sendet.value,
        )
    }
}

/**
 * Das Dokumentationsblatt eines Termins: Art und Ort (Familienhilfe), der Verlauf als Text und die
 * Warnstufen mit Erinnerungen und Telefonkette. „Fertig" schickt alles; danach steht an Stelle
 * des Blatts der geschriebene Eintrag.
 */
@Composable
fun BlattSeite(sitzung: Sitzung, blatt: DokuSeite.Blatt, innen: PaddingValues, onWeiter: (DokuSeite) -> Unit) {
    val scope = rememberCoroutineScope()
    // The last loaded or saved sheet. While it is null, the page shows only the waiting text or
    // the load error.
    val daten = remember { mutableStateOf<JSONObject?>(null) }
    val ladeFehler = remember { mutableStateOf<String?>(null) }
    val typ = remember { mutableStateOf("") }
    val ort = remember { mutableStateOf("") }
    val grund = remember { mutableStateOf("") }
    // Starts true and is recomputed by uebernehmen; unchecking it reveals the fields for who was
    // there and why.
    val beisein = remember { mutableStateOf(true) }
    val ohne = remember { mutableStateOf("") }
    val ohneWer = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    // wahl maps a topic key to the chosen level, and a missing key means no choice. gruende maps a
    // topic key to its reason text.
    val wahl = remember { mutableStateMapOf<String, String>() }
    val gruende = remember { mutableStateMapOf<String, String>() }
    // Indexes of the reminders ticked as asked; they are sent as the "nachgefragt" array.
    val abgehakt = remember { mutableStateListOf<Int>() }
    // Ob ein Senken ohne Grund versucht wurde; dann zeigt das Grundfeld den Fehler.
    val fehlt = remember { mutableStateOf(false) }
    // frageOffen shows the question about unanswered topics before finishing; ketteOffen shows the
    // phone chain.
    val frageOffen = remember { mutableStateOf(false) }
    val ketteOffen = remember { mutableStateOf(false) }
    // Whether the last finish attempt failed for lack of network; it is passed on to Telefonkette.
    val ohneNetzGerade = remember { mutableStateOf(false) }
    // Result of the last finish or save: true shows a confirmation, false an error.
    val meldung = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val sendet = remember { mutableStateOf(false) }
    val keinNetz = stringResource(R.string.dk_fertig_offline)
    val serverFehler = stringResource(R.string.dk_fertig_server)
    val ladenOhneNetz = stringResource(R.string.dk_ohne_netz)
    val ladenFehler = stringResource(R.string.fehler_server)
    // Ein neuer Stand des Blatts füllt die Felder von Art und Ort neu.
    val uebernehmen: (JSONObject) -> Unit = { j ->
        daten.value = j
        j.optJSONObject("art")?.let { a ->
            typ.value = a.feld("typ"); ort.value = a.feld("ort"); grund.value = a.feld("grund")
            ohne.value = a.feld("ohne_beisein"); ohneWer.value = a.feld("ohne_beisein_wer")
            // Both fields must be blank for the box to be checked. If only ohne_beisein_wer has
            // text, the box starts unchecked and that text is visible.
            beisein.value = ohne.value.isBlank() && ohneWer.value.isBlank()
        }
    }
    // Keyed on blatt, so another sheet reloads. The text is filled only here and not in
    // uebernehmen, so saving kind and place later cannot overwrite what was typed.
    LaunchedEffect(blatt) {
        sitzung.lesen("doku/${blatt.bereich}/${blatt.id}")
            .onSuccess { ladeFehler.value = null; uebernehmen(it); text.value = it.feld("text") }
            .onFailure { ladeFehler.value = if (it.ohneNetz()) ladenOhneNetz else ladenFehler }
    }
    // Read on every composition. Without a "warn" object, w is null and themen is empty, which
    // hides the whole warning section.
    val d = daten.value
    val w = d?.optJSONObject("warn")
    // Topic keys in the order the JSON object yields them; display and sending both follow that
    // order.
    val themen = w?.optJSONObject("themen")?.keys()?.asSequence()?.toList().orEmpty()
    fun thema(t: String) = w?.optJSONObject("themen")?.optJSONObject(t)
    // True only when a level was chosen and it ranks below the preset level, or below "gelb" when
    // there is no preset; without a choice it is false. It is only called through themen, which is
    // empty unless w exists.
    fun senkt(t: String) = wahl[t]?.let { w!!.rang(it) < w.rang(thema(t)?.feld("vorbelegt").orEmpty().ifBlank { "gelb" }) } == true
    // Sends the whole sheet: status, text, the effective level of each topic from giltStufe, every
    // reason and the ticked reminders. It runs only after the Fertig checks, or after the question
    // about unanswered topics is confirmed.
    val fertigMachen: () -> Unit = {
        sendet.value = true
        val inhalt = JSONObject().put("status", "fertig").put("text", text.value)
            .put("stufen", JSONObject().also { s -> themen.forEach { t -> s.put(t, giltStufe(w!!, thema(t), wahl[t], gruende[t])) } })
            .put("gruende", JSONObject(gruende.toMap()))
            .put("nachgefragt", JSONArray(abgehakt.toList()))
        scope.launch {
            // One request carries everything; the answer decides between leaving the page and
            // showing a message.
            sitzung.schicken("doku/${blatt.bereich}/${blatt.id}/status", inhalt)
                .onSuccess { e ->
                    ohneNetzGerade.value = false
                    // A missing stand or eintrag becomes an empty string. The page moves to the
                    // entry only when the answer is ok and names an entry; an ok answer without
                    // one shows a confirmation and stays.
                    val eintrag = e.stand?.optString("eintrag").orEmpty()
                    if (e.ok && eintrag.isNotBlank()) onWeiter(DokuSeite.Eintrag(eintrag, blatt.titel))
                    else meldung.value = e.ok to e.meldung
                }
                .onFailure {
                    // A network failure also sets the flag for the phone chain and picks the
                    // offline text; any other failure shows the server error.
                    ohneNetzGerade.value = it.ohneNetz()
                    meldung.value = false to (if (it.ohneNetz()) keinNetz else serverFehler)
                }
            // Runs after either branch, which enables Fertig again.
            sendet.value = false
        }
    }
    DokuRahmen(innen) {
        ladeFehler.value?.let { Meldung(it) }
        // Until data arrives, only the load error or the waiting text is drawn; return@DokuRahmen
        // skips the rest.
        if (d == null) {
            if (ladeFehler.value == null) Leerzustand(stringResource(R.string.dk_noch_nichts))
            return@DokuRahmen
        }
        Text(
            listOf(d.feld("familie"), d.feld("datum").let { runCatching { LocalDate.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(it) })
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = tinteLeise,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The kind-and-place block appears only when the sheet has an "art" object.
        d.optJSONObject("art")?.let { a ->
            Text(stringResource(R.string.dk_art_ort), color = tinte, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per entry in "typen". Selecting one sets typ, so exactly one chip is
                // marked when typ matches an entry.
                a.optJSONArray("typen").texte().forEach { t ->
                    FilterChip(selected = typ.value == t, onClick = { typ.value = t }, label = { Text(t) })
                }
            }
            Feld(ort, stringResource(R.string.dk_wo))
            Feld(grund, stringResource(R.string.dk_warum))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = beisein.value, onCheckedChange = { beisein.value = it })
                Text(stringResource(R.string.dk_familie_dabei), color = tinte, style = MaterialTheme.typography.bodyMedium)
            }
            if (!beisein.value) {
                Feld(ohneWer, stringResource(R.string.dk_wer_da))
                Feld(ohne, stringResource(R.string.dk_warum_ohne))
            }
            // Saves kind and place on their own. artOrtSpeichern gets uebernehmen, so a returned
            // state can refill these fields without touching the text.
            Zweitknopf(
                stringResource(R.string.dk_art_speichern),
                {
                    scope.launch {
                        artOrtSpeichern(sitzung, blatt, typ, ort, grund, beisein, ohne, ohneWer, uebernehmen, meldung, keinNetz, serverFehler)
                    }
                },
                Modifier.fillMaxWidth(),
            )
        }
        Feld(text, stringResource(R.string.dk_was_passiert), 5)
        // The levels, reminders and phone chain exist only when the sheet has a "warn" object.
        if (w != null) {
            Text(stringResource(R.string.dk_abschnitt_einschaetzung), color = tinte, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
            themen.forEach { t ->
                StufenZeile(
                    w, t, thema(t)?.feld("label").orEmpty(), wahl[t], gruende[t].orEmpty(), fehlt.value,
                    { s -> if (s == null) wahl.remove(t) else wahl[t] = s },
                    { g -> gruende[t] = g },
                )
            }
            // Ticking a reminder appends its index to abgehakt.
            Erinnerungen(w, objekte(d.optJSONArray("erinnerungen")), d.feld("familie"), abgehakt) { abgehakt.add(it) }
            // Steht eine Stufe auf Rot, ist die Telefonkette einen Tipp entfernt.
            if (themen.any { giltStufe(w, thema(it), wahl[it], gruende[it]) == "rot" }) {
                // The button label comes from telefon.knopf and may be empty if the server sends
                // none.
                Zweitknopf(w.optJSONObject("telefon")?.optString("knopf").orEmpty(), { ketteOffen.value = true }, Modifier.fillMaxWidth(), zeichen = R.drawable.ic_anrufen)
            }
            if (ketteOffen.value) {
                // The chain dialog learns whether the last send failed for lack of network;
                // closing it only resets ketteOffen.
                Telefonkette(w, w.optJSONObject("telefon")?.optString("titel").orEmpty(), ohneNetzGerade.value, stringResource(R.string.zurueck)) {
                    ketteOffen.value = false
                }
            }
            if (frageOffen.value) {
                // Lists by label the topics that have neither a choice nor a server-set "gesetzt"
                // value. Confirming sends anyway; both other callbacks just close the question.
                val offen = themen.filter { wahl[it] == null && thema(it)?.feld("gesetzt").isNullOrBlank() }
                VorFertigFrage(w, offen.map { thema(it)?.feld("label").orEmpty() },
                    { frageOffen.value = false; fertigMachen() }, { frageOffen.value = false }, { frageOffen.value = false })
            }
        }
        // A true result shows a confirmation, a false one an error, after a finish or a save.
        meldung.value?.let { (ok, satz) -> if (ok) Bestaetigung(satz) else Meldung(satz) }
        Hauptknopf(
            stringResource(R.string.dk_fertig),
            {
                meldung.value = null
                // Checks in order: a lowered level without a reason marks the reason fields; then
                // unanswered topics open the question; only then is the sheet sent.
                when {
                    // Ein Senken braucht einen Grund; ohne ihn geht nichts weg.
                    themen.any { senkt(it) && gruende[it].isNullOrBlank() } -> fehlt.value = true
                    themen.any { wahl[it] == null && thema(it)?.feld("gesetzt").isNullOrBlank() } -> frageOffen.value = true
                    else -> fertigMachen()
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !sendet.value,
        )
    }
}

/** Eine geschriebene Dokumentation zum Nachlesen. */
@Composable
fun EintragSeite(sitzung: Sitzung, eintrag: DokuSeite.Eintrag, innen: PaddingValues) {
    // daten holds the loaded entry and fehler the load error, shown above everything else.
    val daten = remember { mutableStateOf<JSONObject?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val keinNetz = stringResource(R.string.dk_ohne_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    // Keyed on eintrag, so opening another entry loads it again.
    LaunchedEffect(eintrag) {
        sitzung.lesen("doku/eintrag/${eintrag.id}")
            .onSuccess { daten.value = it }
            .onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
    }
    DokuRahmen(innen) {
        fehler.value?.let { Meldung(it) }
        // Without data, the run block draws the waiting text unless an error is already shown,
        // then leaves the frame.
        val d = daten.value ?: run {
            if (fehler.value == null) Leerzustand(stringResource(R.string.dk_noch_nichts))
            return@DokuRahmen
        }
        Text(
            listOf(d.feld("familie"), d.feld("art"), d.feld("zeit")).filter { it.isNotBlank() }.joinToString(" · "),
            color = tinte,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // Der Server meldet "fertig"; angezeigt wird "dokumentiert".
        val stand = d.feld("stand").let { if (it == "fertig") "dokumentiert" else it }
        // Status comes first, then who wrote it; an empty part is left out.
        Text(listOf(stand, d.feld("wer")).filter { it.isNotBlank() }.joinToString(" · "), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        d.feld("grund").takeIf { it.isNotBlank() }?.let { Text(it, color = tinte, style = MaterialTheme.typography.bodyMedium) }
        d.feld("text").takeIf { it.isNotBlank() }?.let { Text(it, color = tinte, style = MaterialTheme.typography.bodyLarge) }
        // Each level is shown as "label: word", coloured by ampel from its "stufe".
        objekte(d.optJSONArray("stufen")).forEach { s ->
            Text("${s.feld("label")}: ${s.feld("wort")}", color = ampel(s.feld("stufe")), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
