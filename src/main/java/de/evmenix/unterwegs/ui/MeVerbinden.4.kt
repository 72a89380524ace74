/*
 * Lets a moderator sign in for a session, either by scanning a QR code or automatically when the
 * session carries a moderator link, and formats ISO timestamps for display. ModeratorAnmelden
 * keeps an error key and a busy flag and passes both to moderatorScannen and moderatorAnmelden.
 * The button clears the error and opens the scanner, whose result reaches onInhalt. wann converts
 * a timestamp to Berlin time and returns an empty string on failure.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.launch

/**
 * Anmeldung als Moderator: per QR-Scan oder direkt über den
 * Moderator-Link der Sitzung. Fehler werden als Meldung gezeigt.
 */
@Composable
fun ModeratorAnmelden(sitzung: Sitzung) {
    val scope = rememberCoroutineScope()
    // Holds an error key rather than text, and null means no message is shown.
    val fehler = remember { mutableStateOf<String?>(null) }
    val laeuft = remember { mutableStateOf(false) }

    // Remembered per session and scope so the scanner keeps the same callback across
    // recompositions, and each scanned content starts its own coroutine.
    val onInhalt = remember<(String) -> Unit>(sitzung, scope) {
        { inhalt ->
            scope.launch {
                moderatorScannen(sitzung, inhalt, laeuft, fehler)
            }
        }
    }
    val anmelden = rememberQrScanner(stringResource(R.string.mod_scan_prompt), onInhalt)

    // Liegt in der Sitzung ein Moderator-Link vor, wird direkt damit angemeldet.
    val link = sitzung.moderatorLink
    // Keyed on the link, so the effect reruns when the link changes; the launch goes to the
    // composition scope, so a started sign-in is not cancelled when the effect restarts.
    LaunchedEffect(link) {
        val li = sitzung.moderatorLink ?: return@LaunchedEffect
        scope.launch {
            moderatorAnmelden(sitzung, li, laeuft, fehler)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = kartenlinie)
        Text(
            stringResource(R.string.mod_anmelden_satz),
            style = MaterialTheme.typography.bodyMedium,
            color = tinteLeise,
        )
        // The button stays disabled while laeuft is true.
        Zweitknopf(
            stringResource(R.string.mod_anmelden),
            {
                fehler.value = null
                anmelden()
            },
            Modifier.fillMaxWidth(),
            enabled = !laeuft.value,
        )
        // The keys qr and abgemeldet get their own messages, and any other non-null key falls back
        // to the generic server error.
        fehler.value?.let { kennung ->
            Meldung(
                stringResource(
                    when (kennung) {
                        "qr" -> R.string.mod_fehler_qr
                        "abgemeldet" -> R.string.mod_fehler_abgemeldet
                        else -> R.string.fehler_server
                    }
                )
            )
        }
    }
}

/**
 * Zeitangabe: ein ISO-Zeitpunkt wird in Berliner Zeit nach `muster`
 * formatiert. Schlägt das Lesen fehl, bleibt die Angabe
 * lieber leer als roh.
 */
internal fun wann(iso: String, muster: String = "dd.MM.yyyy, HH:mm"): String {
    // Any exception from parsing, the zone lookup or an invalid muster pattern yields an empty
    // string.
    return runCatching {
        java.time.OffsetDateTime.parse(iso)
            .atZoneSameInstant(java.time.ZoneId.of("Europe/Berlin"))
            .format(java.time.format.DateTimeFormatter.ofPattern(muster))
    }.getOrDefault("")
}
