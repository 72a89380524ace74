/*
 * Builds the contact list of the youth-office screen in Compose, along with the small state
 * helpers around it. jugendamtInhalt reads the shared MutableState holders for input, error,
 * message, own contacts and offices. It filters the own contacts and each office's contacts
 * through passtZuSuche and draws every hit as a KontaktKarte, whose tap passes id and name to
 * onKontakt. The entry button only sets state, and eintragenSenden then runs the submission in a
 * coroutine on the given scope.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stores the raw input unchanged; trimming and lowercasing happen only when the list is filtered,
 * so the field keeps exactly what the user typed.
 */
private fun suchfeldGeaendert(suche: MutableState<String>, neu: String) {
    setSuchtext(suche, neu)
}

private fun setSuchtext(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * An empty search matches everything. Otherwise name, office, phone and email are joined with
 * spaces, a missing phone or email becoming empty, and searched as one lowercase string. So a name
 * "Anna Berg" with office "Mitte" matches "berg mitte", a query spanning two fields.
 */
private fun passtZuSuche(suche: String, k: JaKontakt): Boolean {
    if (suche.isEmpty()) return true
    val s = "${k.name} ${k.amt} ${k.telefon ?: ""} ${k.email ?: ""}".lowercase()
    return s.contains(suche)
}

/**
 * Hands the contact's id and name to the callback; the list passes onKontakt here.
 */
private fun kontaktAuswaehlen(zurueck: (Int, String) -> Unit, k: JaKontakt) =
    zurueck(k.id, k.name)

private fun amtKontaktAuswaehlen(zurueck: (Int, String) -> Unit, k: JaKontakt) =
    zurueck(k.id, k.name)

private fun suchfeldZuruecksetzen(
    neuerName: MutableState<String?>,
    kontaktGesucht: MutableState<Boolean>,
) {
    setText(neuerName, null)
    setFlag(kontaktGesucht, true)
}

private fun schliessen(offen: MutableState<Boolean>) {
    setFlag(offen, false)
}

/**
 * launch returns at once, so the caller continues before jugendamtSeiteEintragen has finished;
 * that function is handed the states, texts and fertig callback to report its outcome.
 */
internal fun eintragenSenden(
    scope: CoroutineScope,
    sitzung: Sitzung,
    eintragenOffen: MutableState<Boolean>,
    nachricht: MutableState<String?>,
    meine: MutableState<List<JaKontakt>?>,
    aemter: MutableState<List<JaAmt>>,
    keinNetz: String,
    serverFehler: String,
    amtId: Int,
    anrede: String,
    name: String,
    telefon: String,
    email: String,
    fertig: (String?) -> Unit,
) {
    scope.launch {
        jugendamtSeiteEintragen(amtId, anrede, name, telefon, email, sitzung, fertig,
            eintragenOffen, nachricht, meine, aemter, keinNetz, serverFehler)
    }
}

// --- Darstellung -----------------------------------------------------------

/**
 * Die Liste der Jugendamt-Seite: Meldungen, die Suche, die eigenen Kontakte und darunter die der
 * Ämter, zuletzt „Kontakt eintragen“. Die Suche findet Name, Amt, Telefon und E-Mail.
 */
@Composable
internal fun jugendamtInhalt(
    eingabe: MutableState<String>,
    eintragenOffen: MutableState<Boolean>,
    fehler: MutableState<String?>,
    nachricht: MutableState<String?>,
    meine: MutableState<List<JaKontakt>?>,
    onKontakt: (Int, String) -> Unit,
    aemter: MutableState<List<JaAmt>>,
    box: BoxScope,
) = with(box) {
    // matchParentSize needs the BoxScope, hence with(box). Because the scroll modifier comes
    // before the padding, the padding is part of the scrolled content.
    Column(
        modifier = Modifier
            .matchParentSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Error and confirmation are drawn first, above the search field.
        fehler.value?.let { Meldung(it) }
        nachricht.value?.let { Bestaetigung(it) }
        Suchfeld(eingabe.value, { suchfeldGeaendert(eingabe, it) }, stringResource(R.string.ja_suchen))
        val liste = meine.value
        // Noch nichts geladen: ohne Fehler ein leerer Zustand, sonst steht oben die Meldung.
        if (liste == null) {
            if (fehler.value == null) Leerzustand(stringResource(R.string.ap_noch_nicht))
            // Leaving here also skips the entry button, so nothing can be entered before the own
            // list has loaded.
            return@Column
        }
        // passtZuSuche erwartet die Suche kleingeschrieben.
        val suche = eingabe.value.trim().lowercase()
        val eigene = liste.filter { passtZuSuche(suche, it) }
        // Counts every card drawn, own contacts plus office hits, to decide on the empty state
        // below.
        var gezeigt = eigene.size
        if (eigene.isNotEmpty()) {
            Kopfzeile(stringResource(R.string.ja_meine))
            // true shows the office in the facts line, since own contacts have no office heading
            // above them.
            eigene.forEach { k -> KontaktKarte(k, true) { kontaktAuswaehlen(onKontakt, k) } }
        }
        aemter.value.forEach { amt ->
            val treffer = amt.kontakte.filter { passtZuSuche(suche, it) }
            if (treffer.isNotEmpty()) {
                gezeigt += treffer.size
                Kopfzeile(amt.name)
                // false leaves the office out, because the heading just above already names it.
                treffer.forEach { k -> KontaktKarte(k, false) { amtKontaktAuswaehlen(onKontakt, k) } }
            }
        }
        // With an empty search the list is simply empty; otherwise the message quotes the trimmed
        // input in its original case, not the lowercased search.
        if (gezeigt == 0) {
            Leerzustand(
                if (suche.isEmpty()) stringResource(R.string.ja_leer)
                else stringResource(R.string.ja_kein_treffer, eingabe.value.trim()),
                stringResource(R.string.ja_leer_text),
            )
        }
        // Eintragen geht nur mit einem Amt, zu dem der Kontakt gehört.
        if (aemter.value.isNotEmpty()) {
            Zweitknopf(
                stringResource(R.string.ja_eintragen),
                {
                    // Clearing the old confirmation first keeps it from still showing once the
                    // form is opened.
                    nachricht.value = null
                    eintragenOffen.value = true
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}

// Kopfzeile mit Abstand davor, fuer Screenreader als Ueberschrift markiert.
@Composable
internal fun Kopfzeile(text: String) {
    Text(
        text = text,
        color = tinte,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
    )
}

// Kontaktkarte zum Antippen.
@Composable
private fun KontaktKarte(
    k: JaKontakt,
    mitAmt: Boolean,
    onClick: () -> Unit,
) {
    // With elevation 0, the card is set apart only by its 1 dp border.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        // Eine Karte = EIN Auswahlelement: Name, Kurzfakten und Aenderung werden
        // als EIN Fokusziel zusammengefasst.
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = k.name,
                color = tinte,
                style = MaterialTheme.typography.titleSmall,
            )
            // The facts are joined with " · ". For example, with mitAmt, office "Mitte", no phone,
            // meine = 3 and a waiting email, the line reads: Mitte · no-phone text · several-text
            // with 3 · email-waiting text.
            val fakten = buildList {
                // The office is only listed when mitAmt is set and it is not blank.
                if (mitAmt && k.amt.isNotBlank()) add(k.amt)
                // The phone slot is always present, falling back to a fixed text when the number
                // is null.
                add(k.telefon ?: stringResource(R.string.ja_ohne_telefon))
                // A meine of 0 or less adds nothing; 1 and more than 1 use different texts, and
                // only the plural text receives the count.
                if (k.meine > 0) {
                    add(if (k.meine == 1) stringResource(R.string.ja_an_einer)
                        else stringResource(R.string.ja_an_mehreren, k.meine))
                }
                if (k.emailWartet != null) add(stringResource(R.string.ja_email_wartet_kurz))
            }.joinToString(" · ")
            Text(
                text = fakten,
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Only contacts with a non-null geaendert get a third line; its value is destructured
            // in the order grund, datum, von.
            k.geaendert?.let { (grund, datum, von) ->
                val zeile = when {
                    // A blank date takes precedence over any grund, so that text receives only
                    // von; the other texts get von and datum.
                    datum.isBlank() -> stringResource(R.string.ja_geaendert_ohne, von)
                    grund == "zurueck" -> stringResource(R.string.ja_zurueckgenommen_am, von, datum)
                    grund == "email" -> stringResource(R.string.ja_email_gilt_seit, von, datum)
                    else -> stringResource(R.string.ja_geaendert, von, datum)
                }
                Text(
                    text = zeile,
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
