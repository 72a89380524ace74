/*
 * Shows two screens of the location feature: a map of everyone sharing their position with a
 * tappable list, and a settings screen that switches sharing and nearness options. Each screen
 * keeps its loaded Standortlage, error and loading flag in remembered MutableState and reloads it
 * through sitzung.standort(). Every change is posted through sitzung.standortWaehlen with a small
 * JSON object, and the helper functions write the answer or an error message back into the states
 * they are handed. Turning sharing on first checks the location permissions and, from Android 10
 * on, background location, opening a dialog driven by the frage state when one is missing. The
 * MapView is published in a shared state so list taps can move the map.
 */
package de.evmenix.unterwegs.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Kollegin
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Standortlage
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// Titel, Text und Schaltflächen des Erlauben-Dialogs.
internal val allowTitleContent: @Composable () -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben_titel))
}

/**
 * Dialog body text; like the other values here it is a fixed lambda reused on every recomposition.
 */
internal val allowTextContent: @Composable () -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben_text))
}

/**
 * Confirm label when only the plain location permission is missing.
 */
internal val allowButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben))
}

/**
 * Dismiss label for that case; it only closes the dialog.
 */
internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_nicht_jetzt))
}

/**
 * Confirm label when only background permission is missing.
 */
internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_einstellungen_oeffnen))
}

/**
 * Dismiss label in the background case; that button still starts sharing.
 */
internal val onlyOpenButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_nur_offen))
}

/**
 * Click handler for one person's list entry, made a class so remember(p) can hold one instance per
 * person. It marks the person as chosen by name, which drives the button highlight, then moves the
 * map.
 */
private class KarteZuKollegin(
    private val p: Kollegin,
    private val gewaehlt: MutableState<String>,
    private val karte: MutableState<MapView?>,
) : () -> Unit {
    override fun invoke() {
        gewaehlt.value = p.name
        // Animates to zoom 16 over 400 ms; if the map is not created yet or already released, the
        // safe calls make this a no-op.
        karte.value?.controller?.animateTo(GeoPoint(p.lat, p.lng), 16.0, 400L)
    }
}

/**
 * Shared by the permission result callback, the teilen switch and the dialog's open-only button,
 * so all three paths end in the same server call and message handling.
 */
private suspend fun standortFreigeben(
    sitzung: Sitzung,
    onLage: (Standortlage) -> Unit,
    kontext: Context,
    satz: MutableState<String>,
) {
    // Sends teilen=true. Success hands the lage to onLage and clears satz; failure
    // shows a network or server message.
    sitzung.standortWaehlen(JSONObject().put("teilen", true))
        .onSuccess {
            // The new lage goes to the caller first; clearing satz then removes any earlier
            // confirmation or error line.
            onLage(it)
            satz.value = ""
        }
        .onFailure {
            // On failure lage is left as it was, so the switch keeps showing the previous server
            // state; ohneNetz picks the not-arrived text over the generic server error.
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}

/**
 * Counterpart to standortFreigeben with teilen=false; unlike it, success leaves a confirmation
 * that sharing is off instead of an empty satz.
 */
private suspend fun standortAbteilen(
    sitzung: Sitzung,
    onLage: (Standortlage) -> Unit,
    kontext: Context,
    satz: MutableState<String>,
) {
    sitzung.standortWaehlen(JSONObject().put("teilen", false))
        .onSuccess {
            onLage(it)
            satz.value = kontext.getString(R.string.wo_teilen_ist_aus)
        }.onFailure {
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}

/**
 * Saves every settings choice other than teilen; the wahl object holds just the one key that
 * changed, e.g. {"naehe":true} or {"traeger":{"karte":false}}.
 */
private suspend fun standortWaehlenSpeichern(
    sitzung: Sitzung,
    wahl: JSONObject,
    kontext: Context,
    lage: MutableState<Standortlage?>,
    satz: MutableState<String>,
) {
    sitzung.standortWaehlen(wahl)
        .onSuccess {
            // Die gespeicherte Lage behält alles außer dieser Liste, die geleert wird.
            lage.value = it.copy(mitteilen = emptyList())
            // Any successful save replaces an earlier message with the saved confirmation.
            satz.value = kontext.getString(R.string.wo_gespeichert)
        }.onFailure {
            satz.value = kontext.getString(
                if (ohneNetz(it)) R.string.wo_nicht_angekommen else R.string.fehler_server,
            )
        }
}

/** Wo ist wer: die Karte mit allen, die ihren Standort teilen, darunter die Liste. */
@Composable
fun WoIstWerSeite(sitzung: Sitzung, innen: PaddingValues) {
    // All screen state lives in remembered MutableState, so it survives recomposition but starts
    // empty each time the page enters composition.
    val scope = rememberCoroutineScope()
    val lage = remember { mutableStateOf<Standortlage?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val laedt = remember { mutableStateOf(false) }
    val gewaehlt = remember { mutableStateOf("") }
    // Filled by StandortKarte's factory and cleared on release; KarteZuKollegin reads it to move
    // the map.
    val karte = remember { mutableStateOf<MapView?>(null) }
    // Ohne nur_einstellungen: der Server merkt sich, dass die Karte angesehen wurde.
    val laden: () -> Unit = remember(sitzung) {
        {
            // laedt is true only while the request runs; a failure sets fehler but keeps the last
            // lage, so an earlier map stays visible under the error.
            scope.launch {
                laedt.value = true
                sitzung.standort()
                    .onSuccess { lage.value = it; fehler.value = null }
                    .onFailure { fehler.value = it.message ?: "" }
                laedt.value = false
            }
        }
    }
    // Loads once when the page appears; laden is also handed to Seite for later reloads.
    LaunchedEffect(Unit) { laden() }

    Seite(innen, laedt.value, laden) {
        fehler.value?.let { Meldung(fehlerSatz(it)) }
        // Until a lage has arrived nothing but a possible error is shown.
        val l = lage.value ?: return@Seite
        if (l.personen.isEmpty()) {
            // The server reason "aus" picks the sharing-is-off empty state; any other reason, or
            // none, shows the nobody-is-sharing state.
            if (l.grund == "aus") {
                Leerzustand(stringResource(R.string.wo_leer_aus_titel), stringResource(R.string.wo_leer_aus_text))
            } else {
                Leerzustand(stringResource(R.string.wo_leer_niemand_titel), stringResource(R.string.wo_leer_niemand_text))
            }
        } else {
            // Only reached with at least one person, which StandortKarte relies on.
            StandortKarte(l.personen, karte)
            // Ein Tipp auf einen Namen fährt die Karte zu ihr.
            l.personen.forEach { p ->
                val wann = if (p.minuten <= 0) stringResource(R.string.wo_gerade) else stringResource(R.string.wo_vor_minuten, p.minuten)
                // The label is "du" for the own entry, otherwise the name, joined with the age: 0
                // or fewer minutes reads as just now, 7 fills wo_vor_minuten with 7. The highlight
                // compares names, so it follows the last tapped entry.
                Zweitknopf(
                    (if (p.ich) stringResource(R.string.wo_du) else p.name) + " · " + wann,
                    remember(p) { KarteZuKollegin(p, gewaehlt, karte) },
                    Modifier.fillMaxWidth(),
                    an = gewaehlt.value == p.name,
                )
            }
        }
        // The stand line shows whenever a lage is loaded, including the empty states.
        Text(stringResource(R.string.wo_stand, l.stand), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
    }
}

/** osmdroids Karte mit einer Marke je Person; ohne Netz bleibt sie ohne Kacheln. */
@Composable
private fun StandortKarte(personen: List<Kollegin>, karte: MutableState<MapView?>) {
    // The factory runs once per view; each time update runs it drops all overlays, adds one marker
    // per person and recentres on the own entry, or on the first person if there is none.
    // personen.first() throws on an empty list, so callers must pass at least one person.
    AndroidView(
        factory = { k ->
            // osmdroid verlangt eine eigene Kennung für die Kachelserver und legt den Zwischenspeicher hier ab.
            Configuration.getInstance().userAgentValue = k.packageName
            Configuration.getInstance().osmdroidTileCache = File(k.cacheDir, "osmdroid")
            MapView(k).apply {
                // Enables pinch zoom and rotate gestures; 13 is only the starting zoom, a list tap
                // later zooms to 16.
                setMultiTouchControls(true)
                controller.setZoom(13.0)
                // Publishing the view here lets list taps reach it; onRelease sets it back to null
                // before detaching, so no tap animates a dead view.
                karte.value = this
            }
        },
        update = { m ->
            m.overlays.clear()
            personen.forEach { p ->
                m.overlays.add(Marker(m).apply { position = GeoPoint(p.lat, p.lng); title = p.name })
            }
            // Zu Beginn steht die eigene Position in der Mitte, sonst die erste.
            (personen.firstOrNull { it.ich } ?: personen.first()).let { m.controller.setCenter(GeoPoint(it.lat, it.lng)) }
            m.invalidate()
        },
        onRelease = { m ->
            karte.value = null
            m.onDetach()
        },
        modifier = Modifier.fillMaxWidth().height(280.dp),
    )
}

/** Die Einstellungen zu „Wo ist wer?“: teilen, Nähe-Hinweise, für die Leitung die des Trägers, wer nachgesehen hat. */
@Composable
fun WoIstWerEinstellungenSeite(sitzung: Sitzung, innen: PaddingValues) {
    // The settings page keeps its own copies of lage, error and loading state, separate from the
    // map page.
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()
    val lage = remember { mutableStateOf<Standortlage?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val laedt = remember { mutableStateOf(false) }
    // Holds the confirmation or error line; an empty string means no line is shown.
    val satz = remember { mutableStateOf("") }
    // Die offene Frage nach der Erlaubnis: null keine, false den Standort, true den im Hintergrund.
    val frage = remember { mutableStateOf<Boolean?>(null) }
    val laden: () -> Unit = remember(sitzung) {
        {
            scope.launch {
                laedt.value = true
                // nurEinstellungen=true loads the settings without the map view being recorded.
                sitzung.standort(nurEinstellungen = true)
                    .onSuccess { lage.value = it; fehler.value = null }
                    .onFailure { fehler.value = it.message ?: "" }
                laedt.value = false
            }
        }
    }
    LaunchedEffect(Unit) { laden() }
    // Fresh lambdas on each recomposition; they only launch coroutines in the remembered scope, so
    // nothing is lost.
    val freigeben: () -> Unit = { scope.launch { standortFreigeben(sitzung, { lage.value = it }, kontext, satz) } }
    val speichern: (JSONObject) -> Unit = { wahl -> scope.launch { standortWaehlenSpeichern(sitzung, wahl, kontext, lage, satz) } }
    // If any requested permission is granted, even only coarse, sharing continues: on Android 10
    // and later without background permission the dialog asks for that, otherwise sharing starts.
    // If all are denied nothing happens and the switch stays off.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { ergebnis ->
        if (ergebnis.values.any { it }) {
            if (ohneHintergrund(kontext)) frage.value = true else freigeben()
        }
    }

    // The layout order is fixed: error, confirmation, works-council notice, own settings, who
    // looked, then the leadership section.
    Seite(innen, laedt.value, laden) {
        fehler.value?.let { Meldung(fehlerSatz(it)) }
        val l = lage.value ?: return@Seite
        if (satz.value.isNotEmpty()) Bestaetigung(satz.value)
        // The notice only adds text; the switches below are still shown.
        if (l.betriebsratAus) Leerzustand(stringResource(R.string.wo_betriebsrat_aus))
        Kopf(stringResource(R.string.wo_fuer_mich))
        // The switch shows l.teilen from the server, not a local flag, so it flips only after a
        // successful answer replaces lage.
        Schalter(stringResource(R.string.wo_teilen), l.teilen) { an ->
            when {
                // The order matters: switching off needs no permission; without any location
                // permission the dialog asks for it; with it but without background permission the
                // dialog offers settings; only then is sharing turned on.
                !an -> scope.launch { standortAbteilen(sitzung, { lage.value = it }, kontext, satz) }
                !ortErlaubt(kontext) -> frage.value = false
                ohneHintergrund(kontext) -> frage.value = true
                else -> freigeben()
            }
        }
        Text(stringResource(R.string.wo_teilen_erklaerung), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
        // Personal nearness hints exist only while the carrier has enabled them; the mitteilen
        // lines are emptied after every successful save.
        if (l.traegerNaeheAn) {
            Schalter(stringResource(R.string.wo_naehe), l.naehe) { speichern(JSONObject().put("naehe", it)) }
            Text(stringResource(R.string.wo_naehe_erklaerung, l.traegerNaehe), style = MaterialTheme.typography.bodySmall, color = tinteLeise)
            l.mitteilen.forEach { Text(it, color = tinte) }
        }
        Kopf(stringResource(R.string.wo_angesehen))
        // An empty list shows the nobody line; otherwise each viewer appears with name and time.
        if (l.angesehenVon.isEmpty()) {
            Text(stringResource(R.string.wo_angesehen_niemand), color = tinteLeise)
        }
        l.angesehenVon.forEach { Text(stringResource(R.string.wo_um_uhr, it.name, it.uhr), color = tinte) }
        // Only the leadership sees carrier-wide switches; each save wraps its key in a nested
        // traeger object.
        if (l.leitung) {
            Kopf(stringResource(R.string.wo_fuer_alle))
            Schalter(stringResource(R.string.wo_traeger_karte), l.traegerKarte) {
                speichern(JSONObject().put("traeger", JSONObject().put("karte", it)))
            }
            Schalter(stringResource(R.string.wo_traeger_naehe), l.traegerNaeheAn) {
                speichern(JSONObject().put("traeger", JSONObject().put("naehe_an", it)))
            }
            if (l.traegerNaeheAn) {
                // One button per offered distance, highlighted when it equals the current
                // traegerNaehe; tapping saves {"traeger":{"naehe":m}}.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    l.naeheWahl.forEach { m ->
                        Zweitknopf(
                            stringResource(R.string.wo_entfernung, m),
                            { speichern(JSONObject().put("traeger", JSONObject().put("naehe", m))) },
                            an = m == l.traegerNaehe,
                        )
                    }
                }
            }
        }
    }

    // Dismissing the dialog from outside only closes it, while the open-only button closes it and
    // still shares.
    frage.value?.let { hintergrund ->
        // Erst die Erlaubnis erbitten; fehlt nur der Hintergrund, führt der Weg in die Einstellungen
        // der App, oder es wird nur bei geöffneter App geteilt.
        AlertDialog(
            onDismissRequest = { frage.value = null },
            title = allowTitleContent,
            text = allowTextContent,
            confirmButton = {
                TextButton(
                    onClick = {
                        frage.value = null
                        if (hintergrund) {
                            // Opens this app's own details page in system settings; any exception
                            // from starting it is dropped, so the dialog just closes.
                            runCatching {
                                kontext.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", kontext.packageName, null)),
                                )
                            }
                        } else {
                            // Asks for both fine and coarse location, because the user may grant
                            // only the coarse one, and the result callback accepts either.
                            erlaubnis.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        }
                    },
                    content = if (hintergrund) openSettingsButtonContent else allowButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        frage.value = null
                        if (hintergrund) freigeben()
                    },
                    content = if (hintergrund) onlyOpenButtonContent else notNowButtonContent,
                )
            },
        )
    }
}

/** Eine Zeile mit Schalter; die ganze Zeile nimmt den Tipp. */
@Composable
private fun Schalter(text: String, an: Boolean, onWechsel: (Boolean) -> Unit) {
    // toggleable with Role.Switch makes the whole row one tap target and one accessibility node.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = an, role = Role.Switch, onValueChange = onWechsel)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f).padding(end = 12.dp), color = tinte)
        // onCheckedChange is null, so the Switch only displays state and taps are handled once, by
        // the row.
        Switch(checked = an, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = famBlau))
    }
}

/**
 * True if fine or coarse location is granted; either one is enough to continue.
 */
private fun ortErlaubt(k: Context): Boolean =
    ContextCompat.checkSelfPermission(k, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(k, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Seit Android 10 braucht das Teilen im Hintergrund eine eigene Erlaubnis. */
private fun ohneHintergrund(k: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(k, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
