/*
 * Shows an hours statement loaded as JSON through the session, either the user's own or that of a
 * Fachkraft picked in WessenKalenderBlatt. The selection fuer and the counter nachladen key one
 * LaunchedEffect, so picking someone, going back or pulling to refresh reloads by changing one of
 * them. The data, error and sichtbar toggle go to stundenabrechnungInhalt, and opening a month
 * goes straight out through onMonat.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONObject

/**
 * Die Stundenabrechnung der eigenen oder einer ausgewählten Fachkraft.
 */
@Composable
fun StundenabrechnungSeite(sitzung: Sitzung, innen: PaddingValues, onMonat: (Int, Fachkraft?) -> Unit) {
    // null means the user's own statement; any change restarts the loading effect.
    var fuer by remember { mutableStateOf<Fachkraft?>(null) }
    var daten by remember { mutableStateOf<JSONObject?>(null) }
    var laedt by remember { mutableStateOf(false) }
    var ladeFehler by remember { mutableStateOf<String?>(null) }
    var kalender by remember { mutableStateOf(false) }
    var sichtbar by remember { mutableStateOf(false) }
    // Only a trigger: its value is never read, and incrementing it changes the effect key so the
    // statement loads again.
    var nachladen by remember { mutableStateOf(0) }
    // Resolved here during composition because stringResource cannot be called inside the effect's
    // coroutine.
    val serverFehler = stringResource(R.string.fehler_server)
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)

    // A key change cancels the running load and starts a new one with the current fuer.
    LaunchedEffect(fuer, nachladen) {
        laedt = true
        ladeFehler = null
        // Snapshot of the selection at request time, compared again when the answer arrives.
        val angefragt = fuer
        // Ohne fk die eigene Abrechnung, mit fk die der ausgewählten Fachkraft.
        sitzung.lesen("abrechnung${fuer?.let { "?fk=${it.fk}" } ?: ""}")
            // Nur übernehmen, wenn inzwischen keine andere Fachkraft gewählt wurde.
            .onSuccess { if (angefragt == fuer) daten = it }
            .onFailure { ladeFehler = if (ohneNetz(it)) keinNetz else serverFehler }
        // Reached after success and failure alike; a failure keeps whatever daten was already
        // shown.
        laedt = false
    }

    Column(modifier = Modifier.fillMaxSize().padding(innen)) {
        // The refresh spinner shows only while existing data is reloaded; with daten null, as on
        // the first load or after a switch, it stays off.
        PullToRefreshBox(isRefreshing = laedt && daten != null, onRefresh = { nachladen++ }, modifier = Modifier.weight(1f)) {
            // Kopf, laufender Monat mit Aufschlüsselung und die vergangenen Monate; ein Monat
            // öffnet sich mit seiner Nummer und der gewählten Fachkraft.
            stundenabrechnungInhalt(
                daten, ladeFehler, fuer, sichtbar, onMonat,
                kalenderAuf = { kalender = true },
                // Zurück zur eigenen Abrechnung: die Daten der Fachkraft ausblenden.
                zurueck = { fuer = null; daten = null; sichtbar = false },
                worausUm = { sichtbar = !sichtbar },
            )
        }
    }

    if (kalender)
        // A pick clears daten and sichtbar so the previous person's numbers never show under the
        // new selection, and setting fuer starts the load; a Fachkraft with fk 7, for example,
        // requests "abrechnung?fk=7".
        WessenKalenderBlatt(sitzung, onWahl = { fk ->
            kalender = false
            fuer = fk
            daten = null   // alte Liste ausblenden, während die neue lädt
            sichtbar = false
        }, onDismiss = { kalender = false },
            titel = stringResource(R.string.ma_blatt_titel), eigener = stringResource(R.string.ma_meine),
            leuchtet = fuer,
        )
}
