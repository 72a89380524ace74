/*
 * Shows a card for the Google connection whose content comes from a JSON status object read
 * through the session under "google". The status is loaded once when the card enters composition.
 * Opening the sign-in link sets a waiting flag, which starts a polling effect that reloads the
 * status until it reports connected or the attempts run out. When connected, tapping the card asks
 * for confirmation and sends a disconnect request, whose returned status and message replace the
 * shown ones. Each stored status also copies its connected flag into the session.
 */
package de.evmenix.unterwegs.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.kartenForm
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Zeile für die Google-Verbindung: ohne Verbindung eine Einladung zum Verbinden, verbunden mit
 * Abgleichszeit und einer Zeile zum Lösen der Verbindung.
 *
 * Nach dem Öffnen der Anmeldung im Browser fragt die Zeile im Hintergrund nach, bis die
 * Verbindung steht.
 */
@Composable
fun GoogleZeile(sitzung: Sitzung, alsSeite: Boolean = false) {
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()

    // The last status received. It stays null until the first read succeeds, and while it is null
    // the card shows at most a not-yet text.
    var stand by remember { mutableStateOf<JSONObject?>(null) }
    var wartet by remember { mutableStateOf(false) }           // eine Anmeldung ist offen, wir warten auf den Rückweg
    var zeigeTrennen by remember { mutableStateOf(false) }
    var meldung by remember { mutableStateOf<String?>(null) }

    // This is the only place the status is stored. It keeps sitzung.googleVerbunden equal to the
    // "verbunden" field, which counts as false when the field is missing.
    fun merken(neu: JSONObject) {
        stand = neu
        sitzung.googleVerbunden = neu.optBoolean("verbunden")
    }

    // A failed read is ignored, so the previous status stays on screen.
    suspend fun abgleich() {
        sitzung.lesen("google").onSuccess { merken(it) }
    }

    // Keyed on Unit, so it loads once each time the card enters composition.
    LaunchedEffect(Unit) { abgleich() }

    // Solange eine Anmeldung offen ist, fragt die App alle fünf Sekunden nach, ob die
    // Verbindung inzwischen steht.
    LaunchedEffect(wartet) {
        // Any change to wartet cancels and restarts this effect. Setting it to false therefore
        // stops the polling, and a restart with false does nothing.
        if (!wartet) return@LaunchedEffect
        // The first check comes only after the first five-second delay, and 36 rounds of 5 s give
        // 180 s in all.
        repeat(36) { // ungefähr drei Minuten, dann geben wir auf
            delay(5_000)
            abgleich()
            // This checks the state just stored. If the read failed, it checks the older state
            // again.
            if (stand?.optBoolean("verbunden") == true) {
                wartet = false
                return@LaunchedEffect
            }
        }
        // This is reached only after all 36 checks pass without a connection, and it brings back
        // the invitation text.
        wartet = false
    }

    val daten = stand
    if (daten == null) {
        if (alsSeite) {
            Text(
                stringResource(R.string.ap_noch_nicht),
                style = MaterialTheme.typography.bodyMedium,
                color = tinteLeise,
            )
        }
        // The effects above are already registered, so the status load still runs even though
        // nothing is drawn yet.
        return
    }
    // A missing "moeglich" field counts as false and hides the card.
    if (!daten.optBoolean("moeglich")) {
        // Nicht möglich: nur als eigene Seite einen Hinweis zeigen.
        if (alsSeite) {
            Text(
                stringResource(R.string.gk_nicht_eingerichtet),
                style = MaterialTheme.typography.bodyMedium,
                color = tinteLeise,
            )
        }
        return
    }

    val verbunden = daten.optBoolean("verbunden")
    val abgelaufen = daten.optBoolean("abgelaufen")
    // JSON null comes back from optString as the text "null", so that text is treated like an
    // empty value.
    val konto = daten.optString("konto").takeIf { it.isNotBlank() && it != "null" }
    val anmeldung = daten.optString("start").takeIf { it.isNotBlank() && it != "null" }
    val zeitpunkt = daten.optString("abgleich").takeIf { it.isNotBlank() && it != "null" }
    // The value is parsed as an ISO date-time with offset and shown as hours and minutes. If
    // parsing fails the result is null, and the first-sync text is shown instead.
    val abgleichUm = zeitpunkt?.let {
        runCatching { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull()
    }

    // Without a start link, tapping does nothing.
    fun verbinden() {
        anmeldung ?: return
        try {
            kontext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(anmeldung)))
            // This is set only after the link was handed off, so polling never starts when no app
            // could open it.
            wartet = true
        } catch (_: ActivityNotFoundException) {
            // Kein Browser vorhanden; der Versuch bleibt ohne Folgen.
        }
    }

    // The whole card is one button, and merging its semantics lets accessibility services read all
    // its texts as a single element.
    Column(
        Modifier
            .fillMaxWidth()
            .background(karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm)
            .clickable(role = Role.Button) { if (verbunden) zeigeTrennen = true else verbinden() }
            .heightIn(min = 56.dp)
            .padding(14.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.gk_titel),
            style = MaterialTheme.typography.titleSmall,
            color = tinte,
        )
        // When both "verbunden" and "abgelaufen" are true, the connected view wins.
        if (verbunden) {
            // Falls back to the word "Google" when the status has no account name.
            Text(
                stringResource(R.string.gk_verbunden_mit, konto ?: "Google"),
                style = MaterialTheme.typography.bodyMedium,
                color = tinte,
            )
            Text(
                abgleichUm?.let { stringResource(R.string.gk_abgleich, it) }
                    ?: stringResource(R.string.gk_erster_abgleich),
                style = MaterialTheme.typography.bodySmall,
                color = tinteLeise,
            )
            Text(
                stringResource(R.string.gk_loesen),
                style = MaterialTheme.typography.bodyMedium,
                color = famBlauGedrueckt,
            )
        } else if (abgelaufen) {
            Text(
                stringResource(R.string.gk_beendet),
                style = MaterialTheme.typography.bodySmall,
                color = warnen,
            )
            Text(
                stringResource(R.string.gk_neu_verbinden),
                style = MaterialTheme.typography.bodyMedium,
                color = famBlauGedrueckt,
            )
        } else {
            // While a sign-in is pending, the explanation is replaced by the waiting text.
            Text(
                stringResource(if (wartet) R.string.gk_wartet else R.string.gk_erklaerung),
                style = MaterialTheme.typography.bodySmall,
                color = tinteLeise,
            )
            Text(
                stringResource(R.string.gk_verbinden),
                style = MaterialTheme.typography.bodyMedium,
                color = famBlauGedrueckt,
            )
        }
        // Only the disconnect response sets this, and the message then stays for as long as the
        // card stays composed.
        meldung?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = tinteLeise,
            )
        }
    }

    // Only a tap on the connected card opens this dialog.
    if (zeigeTrennen) {
        AlertDialog(
            onDismissRequest = { zeigeTrennen = false },
            text = { Text(stringResource(R.string.gk_loesen_frage)) },
            confirmButton = {
                TextButton(onClick = {
                    zeigeTrennen = false
                    scope.launch {
                        // Sends an empty JSON body. On failure neither the message nor the status
                        // changes.
                        sitzung.schicken("google/trennen", JSONObject()).onSuccess {
                            meldung = it.meldung
                            // The status is replaced only when the response carries one.
                            it.stand?.let(::merken)
                        }
                    }
                }) { Text(stringResource(R.string.gk_loesen)) }
            },
            dismissButton = {
                TextButton(onClick = { zeigeTrennen = false }) { Text(stringResource(R.string.gk_behalten)) }
            },
        )
    }
}
