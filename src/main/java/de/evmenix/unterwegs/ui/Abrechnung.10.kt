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
    var fuer by remember { mutableStateOf<Fachkraft?>(null) }
    var daten by remember { mutableStateOf<JSONObject?>(null) }
    var laedt by remember { mutableStateOf(false) }
    var ladeFehler by remember { mutableStateOf<String?>(null) }
    var kalender by remember { mutableStateOf(false) }
    var sichtbar by remember { mutableStateOf(false) }
    var nachladen by remember { mutableStateOf(0) }
    val serverFehler = stringResource(R.string.fehler_server)
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)

    // Runs again when the person changes, and when a pull-to-refresh increments nachladen for the
    // same person.
    LaunchedEffect(fuer, nachladen) {
        laedt = true
        ladeFehler = null
        // Keep the selection from when the request started. If another person is picked while it
        // is loading, the late result is dropped instead of overwriting theirs. Failures are not
        // checked this way.
        val angefragt = fuer
        // Ohne fk die eigene Abrechnung, mit fk die der ausgewählten Fachkraft.
        sitzung.lesen("abrechnung${fuer?.let { "?fk=${it.fk}" } ?: ""}")
            // Nur übernehmen, wenn inzwischen keine andere Fachkraft gewählt wurde.
            .onSuccess { if (angefragt == fuer) daten = it }
            .onFailure { ladeFehler = if (ohneNetz(it)) keinNetz else serverFehler }
        laedt = false
    }

    Column(modifier = Modifier.fillMaxSize().padding(innen)) {
        // The pull indicator only shows when data is already on screen. The first load, and any
        // load after switching person, shows the inline loading row instead.
        PullToRefreshBox(isRefreshing = laedt && daten != null, onRefresh = { nachladen++ }, modifier = Modifier.weight(1f)) {
            Column(modifier = Modifier.fillMaxSize()) {
                when {
            // The error only replaces the screen when there is no data. A failed refresh keeps the
            // old figures and shows no error.
            daten == null && ladeFehler != null -> Text(ladeFehler.orEmpty(), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp))
            daten == null -> Row(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.lade), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp)) {
                AnwesenheitsKopf(
                    Monatsname(daten?.optInt("monat")?.takeIf { it > 0 }),
                    monatNachBild = { onMonat(-1, fuer) },
                    monatVorBild = { onMonat(1, fuer) },
                    heuteLegen = null,
                )
                // The fallback only satisfies the type, since daten cannot be smart-cast here. In
                // this branch it is already non-null. A null result means there are no times to
                // show for the month.
                val auswertung = Auswertung.vonJson(daten ?: JSONObject())
                if (auswertung == null) {
                    Text(stringResource(R.string.keine_zeiten_monat), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(24.dp))
                } else {
                    // Antippen öffnet die Auswahl, wessen Stunden gezeigt werden.
                    Text(
                        if (fuer != null) stringResource(R.string.ma_an_fk, fuer?.name.orEmpty()) else stringResource(R.string.ma_meine_stunden),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { kalender = true }
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                    )
                    Spacer(Modifier.height(14.dp))
                    // Gearbeitet, Wochen, Reisezeit, Reisetage.
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(16.dp)) {
                            Kachel(
                                Stunden.lang(auswertung.gesamtDezimal),
                                stringResource(R.string.gearbeitet),
                                Modifier.weight(1f)
                            )
                            Kachel(
                                pluralStringResource(R.plurals.n_wochen, auswertung.wochen, auswertung.wochen.toString()),
                                stringResource(R.string.ma_wochen),
                                Modifier.weight(1f),
                                mitte = true
                            )
                            Kachel(
                                Stunden.lang(auswertung.reiseDezimal),
                                stringResource(R.string.rz_reisezeit),
                                Modifier.weight(1f),
                                mitte = true
                            )
                            Kachel(
                                auswertung.reisetage.toString(),
                                stringResource(R.string.rz_reisetage),
                                Modifier.weight(1f)
                            )
                        }
                    }

                    auswertung.liste.forEach { posten ->
                        ZeitBlock(posten)
                    }

                    // Travel costs appear only with at least one travel day or a day with night
                    // allowance.
                    if (auswertung.reisetage > 0 || auswertung.tage.any { it.nachtgeld }) {
                        val aufwand = reisekostenAufwand(auswertung)
                        // Cents to euros with two decimals and a comma, whatever the default
                        // locale: 12345 becomes "123,45".
                        val netto = "%.2f".format(aufwand.nettoCent / 100.0).replace('.', ',')
                        Text(
                            text = stringResource(R.string.reisekosten_box, netto),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        )
                    }

                    Text(
                        stringResource(R.string.abrechnung_hinweis),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }
            }
        }
            }
        }
    }

    if (kalender)
        // Clearing daten makes the loading row show, and the changed fuer starts a new load.
        WessenKalenderBlatt(sitzung, onAuswahl = { fk ->
            kalender = false
            fuer = fk
            daten = null   // alte Liste ausblenden, während die neue lädt
            sichtbar = false
        }, onZu = { kalender = false },
            titel = stringResource(R.string.ma_blatt_titel), ichZeile = stringResource(R.string.ma_meine_stunden),
            aktuell = fuer,
        )
}
