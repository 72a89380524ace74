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
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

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
    val context = LocalContext.current
    val manager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var kontakt by remember { mutableStateOf<JaKontakt?>(null) }
    var familien by remember { mutableStateOf(0) }
    var kolleginnen by remember { mutableStateOf(0) }
    var aenderungen by remember { mutableStateOf(emptyList<JaAenderung>()) }
    var verlaufAn by remember { mutableStateOf(true) }
    var darfBestaetigen by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var bestaetigung by remember { mutableStateOf<String?>(null) }
    // Only the sheet and expand flags survive recreation; the loaded data uses plain remember and
    // is fetched again by the LaunchedEffect.
    var zeigeAendern by rememberSaveable { mutableStateOf(false) }
    var aufgeklappt by rememberSaveable { mutableStateOf(false) }
    var aenderungAnzeige by remember { mutableStateOf<JaAenderung?>(null) }
    // These texts are resolved here because the loading code and the click handlers run outside
    // composition, where stringResource cannot be called.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val telefonProgramm = stringResource(R.string.ja_kein_telefonprogramm)
    val mailProgramm = stringResource(R.string.ja_kein_mailprogramm)

    // Keyed on id, so the load runs again when another contact is opened, and the old load is
    // cancelled when the screen leaves composition.
    LaunchedEffect(id) {
        laden(sitzung, id, {kontakt = it}, {familien = it}, {kolleginnen = it}, {verlaufAn = it}, {darfBestaetigen = it}, {aenderungen = it}, {fehler = it}, keinNetz, serverFehler)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize().padding(innen).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
        fehler?.let { Meldung(it) }
        bestaetigung?.let { Bestaetigung(it) }
        // A local copy lets the compiler smart-cast; the delegated kontakt property cannot be
        // smart-cast.
        val k = kontakt
        if (k == null) {
            // The placeholder is hidden when an error is shown, so a failed load shows only the
            // error message.
            if (fehler == null) Leerzustand(stringResource(R.string.ap_noch_nicht))
        } else {
            Text(k.amt, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            if (k.telefon != null) {
                Hauptknopf(stringResource(R.string.ja_anrufen, k.telefon), { anrufen(context, k, telefonProgramm, {fehler = it}) }, Modifier.fillMaxWidth().heightIn(min = 56.dp))
            } else {
                Text(stringResource(R.string.ja_ohne_telefon), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            if (k.email != null) {
                Zweitknopf(stringResource(R.string.ja_schreiben), { schreiben(context, k, manager, mailProgramm, {fehler = it}) }, Modifier.fillMaxWidth())
                Text(k.email, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            k.emailWartet?.let { wartet ->
                Text(stringResource(R.string.ja_email_wartet, wartet.second, k.emailWartetWer), color = tinte, style = MaterialTheme.typography.bodyMedium)
                // wartet.first goes to the action and wartet.second is shown in the text above.
                // The setters let the action refresh the whole screen afterwards.
                if (darfBestaetigen) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Hauptknopf(stringResource(R.string.ja_bestaetigen), { bestaetigenAktion(scope, sitzung, wartet.first, {bestaetigung = it}, {fehler = it}, id, {kontakt = it}, {familien = it}, {kolleginnen = it}, {verlaufAn = it}, {darfBestaetigen = it}, {aenderungen = it}, keinNetz, serverFehler) })
                        Zweitknopf(stringResource(R.string.ja_ablehnen), { ablehnenAktion(scope, sitzung, wartet.first, {bestaetigung = it}, {fehler = it}, id, {kontakt = it}, {familien = it}, {kolleginnen = it}, {verlaufAn = it}, {darfBestaetigen = it}, {aenderungen = it}, keinNetz, serverFehler) })
                    }
                }
            }
            Kopfzeile(stringResource(R.string.ja_zustaendig))
            val zeilen = mutableListOf<String>()
            // No line when meine is 0, the singular text for 1, and the counted text otherwise.
            if (k.meine > 0) zeilen.add(if (k.meine == 1) stringResource(R.string.ja_an_einer) else stringResource(R.string.ja_an_mehreren, k.meine))
            // For example, familien = 3 and kolleginnen = 2 gives the full text with both counts.
            // A value of 0 or 1 for kolleginnen uses the shorter text with only the family count.
            zeilen.add(when {
                familien == 0 -> stringResource(R.string.ja_betrifft_keine)
                kolleginnen <= 1 -> stringResource(R.string.ja_betrifft_eine_fk, familien)
                else -> stringResource(R.string.ja_betrifft, familien, kolleginnen)
            })
            // Both lines are joined into one, such as "a · b".
            Text(zeilen.joinToString(" · "), color = tinte, style = MaterialTheme.typography.bodyMedium)
            // Clears any earlier confirmation so it does not stay visible next to the open sheet.
            Zweitknopf(stringResource(R.string.ja_aendern), { bestaetigung = null; zeigeAendern = true }, Modifier.fillMaxWidth())
            val aenderung = aenderungen.firstOrNull()
            // The row toggles only when the history is on and has entries. Merged semantics make
            // the title and the subtitle one accessible item.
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
                // Same condition as the clickable above, so the arrow shows only when tapping does
                // something.
                if (verlaufAn && aenderungen.isNotEmpty()) {
                    Text(if (aufgeklappt) "▲" else "▼", color = tinteLeise)
                }
            }
            if (aufgeklappt) aenderungen.forEach { a -> AenderungZeile(a) { aenderungAnzeige = a } }
        }
    }
    // The dialog is built outside the scrolling column so that it does not scroll with the
    // content.
    aenderungAnzeige?.let { a ->
        val feld = stringResource(feldWort(a.feld))
        AlertDialog(onDismissRequest = { aenderungAnzeige = null },
            confirmButton = { AenderungDialogKnopf(scope, sitzung, a, keinNetz, serverFehler, {aenderungAnzeige = it}, {bestaetigung = it}, {fehler = it}, id, {kontakt = it}, {familien = it}, {kolleginnen = it}, {verlaufAn = it}, {darfBestaetigen = it}, {aenderungen = it}) },
            dismissButton = { AenderungSchliessenKnopf { aenderungAnzeige = null } },
            text = { AenderungDialogText(feld, a, kontakt) })
    }
    // The sheet appears only once the contact is loaded, so a saved zeigeAendern = true reopens it
    // only after reloading.
    kontakt?.takeIf { zeigeAendern }?.let { k2 ->
        AngabenBlatt(stringResource(R.string.ja_aendern),
            emptyList(),
            k2,
            if (kolleginnen > 1)
                stringResource(R.string.ja_email_hinweis, familien, kolleginnen)
            else stringResource(R.string.ja_email_hinweis_kurz),
            { zeigeAendern = false }
        ) { v, e, t, adresse, begruendung, auto ->
            angabenCallback(k2, scope, sitzung, id, {zeigeAendern = it}, {bestaetigung = it}, {fehler = it}, {kontakt = it}, {familien = it}, {kolleginnen = it}, {verlaufAn = it}, {darfBestaetigen = it}, {aenderungen = it}, keinNetz, serverFehler, v, e, t, adresse, begruendung, auto)
        }
    }
}
