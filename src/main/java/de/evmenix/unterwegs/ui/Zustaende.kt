/*
 * Compose screens for the states in which the app cannot be used normally: waiting for activation,
 * signed out or blocked, and a full-screen lock. Each page puts its content into the card built by
 * Hinweisseite. SperrFenster reads Sitzung on every composition and picks one of three lock
 * screens. Button actions call into Sitzung (freischalten, wartePruefen, entsperrt, codePruefen,
 * codeFestlegen, abmelden). The composables themselves keep only short-lived Compose state: typed
 * digits, messages, busy and error flags.
 */
package de.evmenix.unterwegs.ui

import android.app.KeyguardManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Sperrregel
import de.evmenix.unterwegs.daten.Warteraum
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Rahmen der Hinweis-Zustände: scrollbare Karte innerhalb der sicheren Zeichenfläche. */
@Composable
private fun Hinweisseite(inhalt: @Composable () -> Unit) {
    // safeDrawingPadding comes before verticalScroll, so the scroll viewport stays clear of system
    // bars and cutouts. The later 16.dp padding scrolls together with the card.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 480.dp) comes before fillMaxWidth. On a phone the card fills the width; on
        // a wide screen it stops at 480 dp and TopCenter centres it. With zero elevation and a 1
        // dp border the card looks flat and outlined.
        Card(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(top = 24.dp),
            shape = kartenForm,
            colors = CardDefaults.cardColors(containerColor = karte),
            elevation = CardDefaults.cardElevation(0.dp),
            border = BorderStroke(1.dp, kartenlinie),
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                inhalt()
            }
        }
    }
}

/**
 * Wartezimmer — die App wartet auf den Freischalt-Code. Er wird als QR-Code
 * gescannt oder, wenn er schon vorliegt, direkt eingelöst.
 */
@Composable
fun WartetSeite(sitzung: Sitzung) {
    // Coroutines started from this scope are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // A null meldung shows no message. It is kept with remember and not rememberSaveable, so it is
    // cleared on a configuration change.
    var meldung by remember { mutableStateOf<String?>(null) }
    // One busy flag covers both redeeming a code and the wait check, so the two actions never call
    // Sitzung at the same time.
    var arbeitet by remember { mutableStateOf(false) }

    // The texts are resolved here because stringResource is composable and cannot be called inside
    // the launched coroutines below.
    val wartetNoch = stringResource(R.string.wartet_noch)
    val ohneNetz = fehlerSatz("kein_netz")
    val codeAlt = stringResource(R.string.wartet_code_alt)
    val codeFremd = stringResource(R.string.wartet_code_fremd)
    val unbekannt = fehlerSatz("unbekannt")

    // Löst einen Code ein; solange ein Versuch läuft, werden weitere ignoriert.
    val einloesen: (String) -> Unit = { code ->
        if (!arbeitet) {
            // The flag is set synchronously before launch, so a scan result and the LaunchedEffect
            // arriving close together cannot both start a redemption.
            arbeitet = true
            scope.launch {
                // freischalten returns null on success, otherwise an error key. For example,
                // "kein_netz" becomes the no-network text, and any key not listed falls back to
                // the generic text.
                meldung = when (sitzung.freischalten(code)) {
                    null -> null
                    "freischalt_code" -> codeAlt
                    "freischalt_anderer" -> codeFremd
                    "kein_netz" -> ohneNetz
                    else -> unbekannt
                }
                arbeitet = false
            }
        }
    }
    // ScanContract delivers null contents when the scan is cancelled. Blank contents are treated
    // the same way, so only a non-empty code reaches einloesen, and einloesen still drops it while
    // busy.
    val scanSack = rememberLauncherForActivityResult(ScanContract()) { ergebnis ->
        ergebnis.contents?.ifBlank { null }?.let(einloesen)
    }
    val scanHinweis = stringResource(R.string.wartet_scan_hinweis)

    // Ein bereits vorliegender Freischalt-Code (etwa aus einem Link) wird ohne Scannen eingelöst.
    val ausLink = sitzung.freischaltCode
    // Keyed on the code value, so the effect runs again only when freischaltCode changes to a
    // different value. A null value does nothing.
    LaunchedEffect(ausLink) {
        ausLink?.let(einloesen)
    }

    Hinweisseite {
        Text(
            stringResource(R.string.wartet_titel),
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(stringResource(R.string.wartet_text), color = tinte, style = MaterialTheme.typography.bodyMedium)

        meldung?.let { Meldung(it) }

        Hauptknopf(
            text = stringResource(R.string.wartet_scannen),
            onClick = {
                if (!arbeitet) {
                    // The scanner is started only while nothing is busy. It looks only for QR
                    // codes, does not beep and follows the device orientation.
                    scanSack.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(scanHinweis)
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )

        Text(stringResource(R.string.wartet_weg), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)

        Zweitknopf(
            text = stringResource(R.string.wartet_pruefen),
            onClick = {
                if (!arbeitet) {
                    arbeitet = true
                    scope.launch {
                        // The when has no else branch, so the compiler requires every Warteraum
                        // value to be listed here; a new value needs its own message.
                        meldung = when (sitzung.wartePruefen()) {
                            Warteraum.Frei -> null
                            Warteraum.NochNicht -> wartetNoch
                            Warteraum.KeinNetz -> ohneNetz
                        }
                        arbeitet = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // Signing out is not blocked by arbeitet; it can be used while a request is still running.
        Zweitknopf(
            text = stringResource(R.string.abmelden),
            onClick = { sitzung.abmelden() },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Die App hat ihre Anmeldung verloren — abgemeldet oder gesperrt. */
@Composable
fun AbgemeldetSeite(sitzung: Sitzung, gesperrt: Boolean) {
    // gesperrt only chooses the heading text; both cases offer the same button for signing in
    // again.
    Hinweisseite {
        Text(
            stringResource(if (gesperrt) R.string.fehler_gesperrt else R.string.abgemeldet_text),
            color = tinte,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        Hauptknopf(
            text = stringResource(R.string.neu_anmelden),
            onClick = { sitzung.neuAnmelden() },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Sperrfenster — liegt als Dialog über allem und lässt sich weder per Zurück
 * noch per Tippen daneben schließen; Zurück schickt die App in den Hintergrund.
 */
@Composable
fun SperrFenster(sitzung: Sitzung, akt: FragmentActivity) {
    // An empty onDismissRequest, together with both dismiss options turned off, means the user
    // cannot close the dialog; it goes away only when SperrFenster leaves composition. The last
    // two properties let it cover the whole screen, and Hinweisseite handles the insets.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Back sends the whole task to the background instead of doing nothing, and it never
        // reveals the content behind the lock.
        BackHandler { akt.moveTaskToBack(true) }

        val fokus = LocalFocusManager.current
        // Keyed on Unit, so focus is cleared once when the dialog content first composes and not
        // on every recomposition.
        LaunchedEffect(Unit) { fokus.clearFocus() }

        Surface(Modifier.fillMaxSize(), color = grund) {
            // The order matters. A required code setup comes first, even on a secured device. The
            // app code is used only when geraetGesichert() is false.
            when {
                sitzung.codeFestlegenNoetig -> CodeFestlegenSeite(sitzung)
                sitzung.geraetGesichert() -> GeraetSperre(sitzung, akt)
                else -> CodeSperre(sitzung)
            }
        }
    }
}

/** Gerätesperre — Biometrie oder Geräte-PIN. */
@Composable
private fun GeraetSperre(sitzung: Sitzung, activity: FragmentActivity) {
    val titel = stringResource(R.string.sperre_prompt_titel)
    // From API 30 the BiometricPrompt path below is used; on older versions the device's own
    // credential confirmation screen is used instead.
    val ohneCode = Build.VERSION.SDK_INT >= 30

    // Unter API 30 bestätigt der Sperrbildschirm des Geräts.
    val sperrLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { ergebnis ->
        if (ergebnis.resultCode == android.app.Activity.RESULT_OK) sitzung.entsperrt()
    }

    // The same lambda runs once automatically and again each time the button is pressed, so the
    // user can retry after cancelling.
    val zeigen: () -> Unit = {
        if (ohneCode) {
            // A new prompt is built on each call. Only success is handled, so an error or a cancel
            // leaves the lock in place.
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        sitzung.entsperrt()
                    }
                },
            )
            val infos = BiometricPrompt.PromptInfo.Builder()
                .setTitle(titel)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build()
            // Fehler beim Anzeigen des Prompts werden verschluckt.
            runCatching { prompt.authenticate(infos) }
        } else {
            // createConfirmDeviceCredentialIntent returns null when the device has no secure lock
            // screen. In that case, or when there is no KeyguardManager, the app unlocks right
            // away.
            val km = activity.getSystemService(KeyguardManager::class.java)
            val intent = km?.createConfirmDeviceCredentialIntent(titel, null)
            if (intent == null) sitzung.entsperrt() else runCatching { sperrLauncher.launch(intent) }
        }
    }

    // Die Aufforderung erscheint von selbst, sobald die Activity im Vordergrund ist.
    LaunchedEffect(Unit) { activity.withResumed { zeigen() } }

    // The page stays visible behind the system prompt and offers a button to show it again.
    Hinweisseite {
        Text(
            stringResource(R.string.sperre_titel),
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(stringResource(R.string.sperre_text), color = tinte, style = MaterialTheme.typography.bodyMedium)
        Hauptknopf(
            text = stringResource(R.string.sperre_knopf),
            onClick = zeigen,
            modifier = Modifier.fillMaxWidth(),
        )
        // Offers signing out as the way out when the user cannot authenticate.
        Vergessen(sitzung)
    }
}

/**
 * Anmeldecode der App — für Geräte ohne eingerichtete Biometrie oder Geräte-PIN.
 * Bis `pauseBis` werden keine Eingaben geprüft.
 */
@Composable
private fun CodeSperre(sitzung: Sitzung) {
    // The typed digits survive rotation. The wrong-code flag and takt use plain remember and start
    // fresh.
    var versuch by rememberSaveable { mutableStateOf("") }
    var falsch by remember { mutableStateOf(false) }
    // Counts finished pauses; reading it in the message makes the end of a pause redraw the text.
    var takt by remember { mutableStateOf(0) }
    // Read once per composition, for the wait below. pruefen reads the clock when it runs, so input
    // during the pause is dropped without a check and the right code counts once the pause is over.
    val pause = System.currentTimeMillis() < sitzung.pauseBis

    // Outside a pause the attempt is checked and the field is always cleared; falsch holds the
    // inverse of the result. During a pause nothing happens and the typed digits stay in the
    // field.
    val pruefen: () -> Unit = {
        if (System.currentTimeMillis() >= sitzung.pauseBis) {
            falsch = !sitzung.codePruefen(versuch)
            versuch = ""
        }
    }

    Hinweisseite {
        Text(
            stringResource(R.string.sperre_titel),
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(stringResource(R.string.sperre_code_text), color = tinte, style = MaterialTheme.typography.bodyMedium)

        // The pause message takes priority over the wrong-code message, and the same text also
        // marks the field as being in error.
        val meldung = when {
            takt >= 0 && System.currentTimeMillis() < sitzung.pauseBis -> stringResource(R.string.sperre_code_pause)
            falsch -> stringResource(R.string.sperre_code_falsch)
            else -> null
        }
        // Any change to the field clears the wrong-code flag, so the error disappears as soon as
        // the user types again.
        CodeFeld(versuch, { versuch = it; falsch = false }, stringResource(R.string.sperre_code_feld), meldung, onFertig = pruefen)
        meldung?.let { Meldung(it) }

        Hauptknopf(
            text = stringResource(R.string.sperre_knopf),
            onClick = pruefen,
            modifier = Modifier.fillMaxWidth(),
        )

        Vergessen(sitzung)
    }

    // Nach Ablauf der Pause wird die Fehlermarkierung zurückgesetzt.
    if (pause) {
        // This effect exists only while a pause was active at composition. It is keyed on
        // pauseBis, so a new pause restarts the wait. Example: pauseBis is 3000 ms ahead, so it
        // waits 3000 ms; a time already passed becomes 0. The increment of takt triggers a
        // recomposition, pause becomes false and the effect leaves composition.
        LaunchedEffect(sitzung.pauseBis) {
            delay((sitzung.pauseBis - System.currentTimeMillis()).coerceAtLeast(0L))
            falsch = false
            takt++
        }
    }
}

/**
 * Shows the forgotten-code hint and a button that opens the sign-out question; onAbbrechen closes
 * the question again. The open state uses remember, so the question is closed after a
 * configuration change.
 */
@Composable
private fun Vergessen(sitzung: Sitzung) {
    var frageOffen by remember { mutableStateOf(false) }
    Text(stringResource(R.string.sperre_vergessen_text), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
    Zweitknopf(
        text = stringResource(R.string.sperre_vergessen),
        onClick = { frageOffen = true },
        modifier = Modifier.fillMaxWidth(),
    )
    if (frageOffen) {
        AbmeldenFrage(sitzung, onAbbrechen = { frageOffen = false })
    }
}

/** Erstvergabe des Anmeldecodes — nur Ziffern, zur Bestätigung zweimal einzugeben. */
@Composable
private fun CodeFestlegenSeite(sitzung: Sitzung) {
    // Both entries are saveable so they survive rotation. fehler holds a string resource id, or
    // null when there is no error.
    var code by rememberSaveable { mutableStateOf("") }
    var wieder by rememberSaveable { mutableStateOf("") }
    var fehler by remember { mutableStateOf<Int?>(null) }

    // Sperrregel.codeGueltig is checked first, then the two entries are compared. Example: "1234"
    // and "1243" gives the mismatch error and empties only the second field. On success
    // sitzung.codeFestlegen receives the code.
    val fassen: () -> Unit = {
        fehler = when {
            !Sperrregel.codeGueltig(code) -> R.string.code_festlegen_kurz
            code != wieder -> R.string.code_festlegen_ungleich
            else -> null
        }
        if (fehler == null) sitzung.codeFestlegen(code) else wieder = ""
    }

    Hinweisseite {
        Text(
            stringResource(R.string.code_festlegen_titel),
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(stringResource(R.string.code_festlegen_text), color = tinte, style = MaterialTheme.typography.bodyMedium)

        // The resource id is resolved here, during composition. The text marks only the second
        // field and is shown below both fields.
        val fehlerText = fehler?.let { stringResource(it) }
        // KeyboardActions sets only onDone, so with ImeAction.Next the keyboard falls back to its
        // default action and moves focus to the next field; the empty onFertig is never called.
        CodeFeld(code, { code = it; fehler = null }, stringResource(R.string.code_festlegen_feld), null, onFertig = {}, aktion = ImeAction.Next)
        CodeFeld(wieder, { wieder = it; fehler = null }, stringResource(R.string.code_festlegen_wieder), fehlerText, onFertig = fassen)
        fehlerText?.let { Meldung(it) }

        Hauptknopf(
            text = stringResource(R.string.code_festlegen_knopf),
            onClick = fassen,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A masked, single-line field for the numeric code. onFertig runs only for the Done action, and a
 * non-null fehler both colours the field as an error and adds that text to its accessibility
 * semantics.
 */
@Composable
private fun CodeFeld(
    wert: String,
    onWert: (String) -> Unit,
    name: String,
    fehler: String?,
    aktion: ImeAction = ImeAction.Done,
    onFertig: () -> Unit,
) {
    // Every change is cleaned before it reaches the caller: non-digits are removed and only the
    // first four digits are kept. For example, pasting "12a345" gives "1234".
    OutlinedTextField(
        value = wert,
        onValueChange = { roh -> onWert(roh.filter { it in '0'..'9' }.take(4)) },
        label = { Text(name) },
        singleLine = true,
        isError = fehler != null,
        textStyle = MaterialTheme.typography.headlineSmall,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = aktion,
        ),
        keyboardActions = KeyboardActions(onDone = { onFertig() }),
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fehler != null) Modifier.semantics { error(fehler) } else Modifier),
    )
}
