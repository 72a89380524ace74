/*
 * Builds a Compose section that connects by scanning a QR code. A remembered scanner launcher
 * hands each non-blank scan result to verarbeiteScan, together with the section's shared state
 * holders. A LaunchedEffect keyed on the request number polls sitzung.meStand every three seconds
 * until the status settles. Before the user confirms, only a button is shown; after that, a card
 * renders its content from the same state.
 */
package de.evmenix.unterwegs.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.MeScan
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import kotlinx.coroutines.delay

/**
 * Liefert eine Funktion, die den QR-Scanner mit `prompt` startet. Nur ein nicht leerer
 * Inhalt wird an `onInhalt` weitergegeben.
 */
@Composable
internal fun rememberQrScanner(prompt: String, onInhalt: (String) -> Unit): () -> Unit {
    val contract = ScanContract()
    // Keyed on onInhalt, so a new callback instance replaces the remembered one; a null or blank
    // result never reaches onInhalt.
    val result = remember(onInhalt) {
        { res: ScanIntentResult ->
            val inhalt = res.contents?.ifBlank { null }
            if (inhalt != null) onInhalt(inhalt)
        }
    }
    val launcher = rememberLauncherForActivityResult(contract, result)
    // Keyed on launcher and prompt, so callers get the same function until either of them changes.
    return remember(launcher, prompt) {
        {
            launcher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(prompt)
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }
    }
}

@Composable
fun MeVerbindenBereich(sitzung: Sitzung, familie: String) {
    val scope = rememberCoroutineScope()
    val fehler = remember { mutableStateOf<String?>(null) }
    val ergebnis = remember { mutableStateOf<MeScan?>(null) }
    val ziel = remember { mutableIntStateOf(0) }
    val scanWert = remember { mutableStateOf<String?>(null) }
    val laeuft = remember { mutableStateOf(false) }
    // Zero means no request exists yet; the polling effect below only starts once this becomes
    // non-zero.
    val anfrage = remember { mutableIntStateOf(0) }
    // Holds the last status returned by meStand; null or "wartet" keeps the polling loop running.
    val stand = remember { mutableStateOf<String?>(null) }
    // Die Karte wird erst gezeigt, nachdem "Verbinden" gedrückt wurde.
    val bestaetigt = remember { mutableStateOf(false) }

    val scanStarten = rememberQrScanner(stringResource(R.string.me_scan_prompt)) { inhalt ->
        verarbeiteScan(scope, fehler, ergebnis, stand, anfrage, scanWert, sitzung, familie, laeuft, ziel, inhalt)
    }

    // Fragt alle drei Sekunden den Stand der laufenden Anfrage ab, bis er feststeht (nicht mehr "wartet").
    LaunchedEffect(anfrage.intValue) {
        // A new request number cancels the running effect and restarts it for that number.
        if (anfrage.intValue == 0) return@LaunchedEffect
        while (true) {
            // On failure stand keeps its previous value, so if the first call fails, stand stays
            // null and the loop asks again after three seconds.
            sitzung.meStand(anfrage.intValue).onSuccess { stand.value = it }
            if (stand.value != "wartet" && stand.value != null) return@LaunchedEffect
            delay(3_000)
        }
    }

    // All state above is remembered before this early return, so it survives until the card
    // appears.
    if (!bestaetigt.value) {
        Zweitknopf(stringResource(R.string.me_verbinden), { bestaetigt.value = true }, Modifier.fillMaxWidth())
        return
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        border = BorderStroke(1.dp, kartenlinie),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // Passes the same state holders the scan callback writes to, so the card shows their
        // current values.
        meVerbindenBereichCardContent(
            scope, sitzung, familie, scanStarten,
            ergebnis, stand, ziel, anfrage, laeuft, scanWert, fehler, bestaetigt,
        )
    }
}
