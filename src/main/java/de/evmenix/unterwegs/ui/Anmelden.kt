/*
 * Shows the sign-in screen and sends what the user enters to the Sitzung. The user can sign in in
 * two ways. One is typing address, mail and password, which go to sitzung.anmelden. The other is
 * scanning a QR code, which goes to sitzung.codeLesen. While sitzung.qrAnmeldung is set, the form
 * is swapped for QrBestaetigen, and a LaunchedEffect runs sitzung.qrAnmelden. Both paths report
 * problems through one shared fehler key. That key picks which fields are marked and which message
 * is shown. The screen also reads and clears two Sitzung fields, adresseVorschlag and qrAnmeldung.
 */
package de.evmenix.unterwegs.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

import kotlinx.coroutines.launch

/**
 * Die Anmelden-Seite: Adresse, Mailadresse und Passwort eintragen, dann geht es los.
 */
@Composable
fun AnmeldenSeite(sitzung: Sitzung) {
    // rememberSaveable keeps the typed values when the activity is recreated, so sitzung.adresse
    // only sets the starting value.
    var adresse by rememberSaveable { mutableStateOf(sitzung.adresse) }
    var mail by rememberSaveable { mutableStateOf("") }
    var passwort by rememberSaveable { mutableStateOf("") }
    // fehler holds a key, not display text: "felder", "qr", "qr_code", "qr_nein", or whatever
    // sitzung.anmelden or qrAnmelden returns; the when at the Meldung call turns it into a
    // sentence.
    var fehler by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not rememberSaveable, so laeuft starts as false again after recreation.
    var laeuft by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val linker = LocalUriHandler.current
    // Wurde die Adresse gerade aus einem Vorschlag der Sitzung übernommen? Sie steht dann
    // schon im Feld; ein kurzer stiller Hinweis bestätigt das.
    var vonLink by rememberSaveable { mutableStateOf(false) }

    // Ein Adressvorschlag der Sitzung wird einmal ins Feld übernommen und dann verbraucht.
    val vorschlag = sitzung.adresseVorschlag
    // The effect is keyed on the suggestion, so it runs again only when the value changes. Setting
    // adresseVorschlag to null restarts it with null, and that pass does nothing. Only address and
    // QR errors are cleared here, because a new address makes them outdated; a "passwort" error
    // stays.
    LaunchedEffect(vorschlag) {
        if (vorschlag != null) {
            adresse = vorschlag
            sitzung.adresseVorschlag = null
            vonLink = true
            if (fehler == "adresse" || fehler == "qr") fehler = null
        }
    }

    // Der QR-Scanner: Ein erkannter Code geht an die Sitzung; kennt sie ihn nicht,
    // erscheint der Fehler "qr". Abbrechen lässt die Seite unverändert.
    val scannen = rememberLauncherForActivityResult(ScanContract()) { ergebnis ->
        ergebnis.contents?.takeIf { it.isNotBlank() }?.let {
            // A cancelled scan (null contents) or a blank result is ignored. A code that codeLesen
            // accepts leaves fehler unchanged.
            if (!sitzung.codeLesen(it)) fehler = "qr"
        }
    }
    // Resolved during composition because stringResource cannot be called inside the scan button's
    // onClick lambda.
    val scanHinweis = stringResource(R.string.anmelden_scan_hinweis)

    // Eine wartende QR-Anmeldung zeigt statt der Maske eine kurze Bestätigung.
    // Scheitert sie, bleibt der Fehler stehen und die QR-Anmeldung wird verworfen.
    sitzung.qrAnmeldung?.let { link ->
        LaunchedEffect(link) {
            // A non-null result becomes the error and clears qrAnmeldung, which brings the form
            // back with the message under it. A null result changes nothing here.
            sitzung.qrAnmelden(link)?.let { fehler = it; sitzung.qrAnmeldung = null }
        }
        // The early return keeps the form out of composition. When onAbbrechen or a failure clears
        // qrAnmeldung, this block leaves composition, and the LaunchedEffect's coroutine is
        // cancelled.
        QrBestaetigen(onAbbrechen = { sitzung.qrAnmeldung = null })
        return
    }

    // The password field's Done key and the main button both call this lambda. While laeuft is
    // true, any further call is ignored.
    val anmelden = {
        if (!laeuft) {
            // Address and mail are checked with isBlank but the password with isEmpty, so a
            // password of only spaces counts as entered.
            if (adresse.isBlank() || mail.isBlank() || passwort.isEmpty()) {
                fehler = "felder"
            } else {
                laeuft = true
                fehler = null
                // sitzung.anmelden returns null on success, or an error key. Only success clears
                // the password; on failure it stays so the user can correct it.
                scope.launch {
                    fehler = sitzung.anmelden(adresse, mail, passwort)
                    if (fehler == null) passwort = ""
                    laeuft = false
                }
            }
        }
    }

    // safeDrawingPadding and imePadding come before verticalScroll, so the scrollable area ends
    // above the keyboard and the fields can be scrolled into view. The 16dp padding after the
    // scroll applies inside the scrolled content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 480.dp) before fillMaxWidth: on a phone the card fills the width, and on a
        // wide screen it stops at 480dp.
        Card(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(top = 24.dp),
            shape = kartenForm,
            colors = CardDefaults.cardColors(containerColor = karte),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, kartenlinie),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.anmelden_titel),
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                )
                Text(
                    text = stringResource(R.string.anmelden_scan_text),
                    style = MaterialTheme.typography.bodyMedium,
                    color = tinteLeise,
                )
                Zweitknopf(
                    text = stringResource(R.string.anmelden_scannen),
                    onClick = { scannen.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt(scanHinweis).setBeepEnabled(false).setOrientationLocked(false)) },
                    modifier = Modifier.fillMaxWidth(),
                )

                // Shown only until the user edits the address field. The polite live region makes
                // screen readers announce it without interrupting.
                if (vonLink) {
                    Text(
                        text = stringResource(R.string.anmelden_adresse_da),
                        style = MaterialTheme.typography.bodyMedium,
                        color = tinte,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // Each change is trimmed, so leading or trailing spaces never stay in the field.
                // For example, pasting " host " stores "host". Any edit also hides the suggestion
                // note.
                OutlinedTextField(
                    value = adresse,
                    onValueChange = { adresse = it.trim(); vonLink = false },
                    label = { Text(stringResource(R.string.anmelden_adresse)) },
                    placeholder = { Text(stringResource(R.string.anmelden_adresse_beispiel)) },
                    supportingText = { Text(stringResource(R.string.anmelden_adresse_hinweis)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    isError = fehler == "adresse",
                )
                // Mail is trimmed like the address. This field is also marked on the "passwort"
                // key, so the mail and password fields are highlighted together.
                OutlinedTextField(
                    value = mail,
                    onValueChange = { mail = it.trim() },
                    label = { Text(stringResource(R.string.anmelden_mail)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    isError = fehler == "passwort",
                )
                // The password is stored as typed, with no trimming, and is masked on screen.
                OutlinedTextField(
                    value = passwort,
                    onValueChange = { passwort = it },
                    label = { Text(stringResource(R.string.anmelden_passwort)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { anmelden() }),
                    modifier = Modifier.fillMaxWidth(),
                    isError = fehler == "passwort",
                )

                // The fixed keys map to their own strings. Every other key, including those
                // returned by sitzung.anmelden or qrAnmelden, is turned into text by fehlerSatz.
                fehler?.let {
                    Meldung(when (it) {
                        "felder" -> stringResource(R.string.anmelden_felder_fehlen)
                        "qr" -> stringResource(R.string.anmelden_code_fremd)
                        "qr_code" -> stringResource(R.string.anmelden_qr_alt)
                        "qr_nein" -> stringResource(R.string.anmelden_qr_nein)
                        else -> fehlerSatz(it)
                    })
                }

                // The button stays clickable while a sign-in runs; only the label changes, and the
                // guard in anmelden drops extra taps.
                Hauptknopf(
                    text = if (laeuft) stringResource(R.string.anmelden_laeuft)
                    else stringResource(R.string.anmelden_knopf),
                    onClick = anmelden,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                )
                // Computed again on each recomposition from the current address. The link appears
                // only when the Sitzung returns a target, and any exception from openUri is
                // dropped by runCatching.
                sitzung.passwortVergessenAdresse(adresse)?.let { ziel ->
                    TextButton(
                        onClick = {
                            runCatching { linker.openUri(ziel) }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.anmelden_passwort_vergessen))
                    }
                }
                ModeratorAnmelden(sitzung)
            }
        }
    }
}

/**
 * Bestätigung, während eine QR-Anmeldung läuft; Abbrechen verwirft sie.
 */
@Composable
private fun QrBestaetigen(onAbbrechen: () -> Unit) {
    // Same card layout as the form, but without scrolling or imePadding, since this screen has no
    // text fields.
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Card(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(top = 24.dp),
            shape = kartenForm,
            colors = CardDefaults.cardColors(containerColor = karte),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, kartenlinie),
        ) {
            // The live region sits on the whole column, so screen readers announce the title and
            // text when the confirmation appears.
            Column(
                modifier = Modifier.padding(20.dp).semantics { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.anmelden_qr_titel),
                    style = MaterialTheme.typography.titleLarge, color = tinte,
                )
                Text(
                    stringResource(R.string.anmelden_qr_text),
                    style = MaterialTheme.typography.bodyMedium, color = tinte,
                )
                // This button only calls onAbbrechen; the caller passes a lambda that clears
                // qrAnmeldung.
                Zweitknopf(stringResource(R.string.abbrechen), onAbbrechen, Modifier.fillMaxWidth())
            }
        }
    }
}
