/*
 * Shows an update notice whose content follows the updater's current state: checking, downloading,
 * installing, ready, missing permission, or one of several error words. The card also shows a
 * warning whenever the session reports this version as too old. Three saveable flags keep the
 * user's choices across recompositions and configuration changes: dismissed, permission
 * explanation opened, and sent to the settings. Those flags drive a three-step permission flow.
 * The private helpers supply the surrounding surface, the heading and sentence styles, the button
 * row and the jump into the system settings.
 */
package de.evmenix.unterwegs.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Aktualisierer
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Verbindung
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import java.util.Locale

/** Bytes als Megabyte mit einer Nachkommastelle, deutsch formatiert (mit Komma). */
private fun megabytes(b: Long): String =
    String.format(Locale.GERMANY, "%.1f", b / (1024.0 * 1024.0))

/**
 * Hinweis auf eine neue Fassung der App: zeigt Prüfung, Fortschritt, Installation
 * und Fehler des [Aktualisierer] und bittet bei Bedarf um die Erlaubnis, Programme
 * installieren zu dürfen. Ist diese Fassung zu alt, erscheint zusätzlich eine Warnung.
 */
@Composable
fun Aktualisierungshinweis(sitzung: Sitzung) {
    // The updater's zustand decides which branch renders, and bestaetigungOffen and groesse are
    // read further down.
    val akt = sitzung.aktualisierer
    val kontext = LocalContext.current
    // The later buttons set this flag to true. Once it is set, the card disappears unless
    // sitzung.zuAlt is true, and rememberSaveable keeps it that way across rotation.
    var weggeklickt by rememberSaveable { mutableStateOf(false) }
    // Die Erklärung zur Erlaubnis wird gezeigt, bevor es in die Systemeinstellungen geht.
    var erlaubenWarnungOffen by rememberSaveable { mutableStateOf(false) }
    // Nach dem Gang in die Systemeinstellungen steht der Schalter noch aus.
    var schalterSteht by rememberSaveable { mutableStateOf(false) }
    // Reading the state once into a local gives the when below a stable value to smart-cast, such
    // as z.gesamt in Laedt.
    val z = akt.zustand
    val fehler = z as? Aktualisierer.Zustand.Fehler
    // A "netz" or "nicht_da" error hides the card like Keiner does, so their branches below only
    // render when zuAlt is true. For example, Fehler("netz") with zuAlt false returns at the next
    // check.
    val keinNetzFehler = fehler?.wort == "netz" || fehler?.wort == "nicht_da"
    // Nichts zeigen, solange kein Angebot da ist, das Netz fehlt oder der Hinweis
    // weggeklickt wurde -- außer diese Fassung ist zu alt.
    if (!sitzung.zuAlt &&
        (z is Aktualisierer.Zustand.Keiner || keinNetzFehler || weggeklickt)
    ) {
        return
    }
    // Everything after the early return sits inside one warm column with 10 dp spacing between
    // items.
    Flaeche {
        // One label serves every retry button, plus the install button and the button that opens
        // the permission explanation.
        val nochEinmal = stringResource(R.string.nv_knopf)
        // The too-old heading and text come before any state text. With state Keiner, the card
        // therefore contains only this warning.
        if (sitzung.zuAlt) {
            Titel(stringResource(R.string.nv_zu_alt_titel))
            Satz(
                stringResource(
                    if (Verbindung.zuAltVerlangt) R.string.nv_zu_alt_verlangt
                    else R.string.nv_zu_alt_text,
                ),
            )
        } else if (z is Aktualisierer.Zustand.Bereit || z is Aktualisierer.Zustand.BrauchtErlaubnis) {
            // Only the ready and permission states get the normal heading. Progress and error
            // states show no heading unless the version is too old.
            Titel(stringResource(R.string.nv_titel))
        }
        when (z) {
            is Aktualisierer.Zustand.Laedt ->
                MitSchleife {
                    // A total of zero or less means the size is unknown. For example, geladen
                    // 5242880 and gesamt 10485760 render as "5,0" and "10,0" megabytes.
                    if (z.gesamt > 0) {
                        Satz(stringResource(R.string.nv_geholt_mb, megabytes(z.geladen), megabytes(z.gesamt)))
                    } else {
                        // Ohne bekannte Größe nur die Meldung, dass geladen wird.
                        Satz(stringResource(R.string.nv_geholt))
                    }
                }

            Aktualisierer.Zustand.Prueft ->
                MitSchleife {
                    Satz(stringResource(R.string.nv_pruefe_aktualisierer))
                }

            Aktualisierer.Zustand.Installiert ->
                MitSchleife {
                    Satz(stringResource(R.string.nv_installiert_laeuft))
                    // While the updater reports an open confirmation, an extra sentence sits
                    // between the two fixed ones.
                    if (akt.bestaetigungOffen) {
                        Satz(stringResource(R.string.nv_jetzt_bestaetigen))
                    }
                    Satz(stringResource(R.string.nv_gleich_neu))
                }

            is Aktualisierer.Zustand.Bereit -> {
                Satz(stringResource(R.string.nv_satz))
                // The ready state offers no dismiss button. The only action starts
                // akt.installieren().
                Zweitknopf(nochEinmal, { akt.installieren() }, modifier = Modifier.fillMaxWidth())
            }

            is Aktualisierer.Zustand.BrauchtErlaubnis ->
                when {
                    // Branch order matters. After the settings button, both flags are true, and
                    // checking schalterSteht first shows the "switch still off" text instead of
                    // the explanation again. The flow runs else, then erlaubenWarnungOffen, then
                    // schalterSteht.
                    schalterSteht -> {
                        Satz(stringResource(R.string.nv_schalter_aus))
                        Knoepfe(
                            stringResource(R.string.nv_einstellungen),
                            { einstellungen(kontext) },
                            stringResource(R.string.nv_spaeter),
                            { weggeklickt = true },
                        )
                    }

                    erlaubenWarnungOffen -> {
                        Titel(stringResource(R.string.nv_erlauben_titel))
                        Satz(stringResource(R.string.nv_erlauben_text))
                        // Der Weg zum Schalter unterscheidet sich je nach Android-Version.
                        Satz(
                            stringResource(
                                if (Build.VERSION.SDK_INT >= 31) R.string.nv_erlauben_ab12
                                else R.string.nv_erlauben_bis11,
                            ),
                        )
                        Knoepfe(
                            stringResource(R.string.nv_einstellungen),
                            {
                                // The flag is set before the settings activity starts, so the card
                                // is already in its follow-up state when the user returns without
                                // granting.
                                schalterSteht = true
                                einstellungen(kontext)
                            },
                            stringResource(R.string.nv_spaeter),
                            { weggeklickt = true },
                        )
                    }

                    else -> {
                        Satz(stringResource(R.string.nv_satz))
                        Zweitknopf(
                            nochEinmal,
                            { erlaubenWarnungOffen = true },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

            is Aktualisierer.Zustand.Fehler ->
                when (z.wort) {
                    "abgebrochen" -> {
                        // "abgebrochen" and unknown error words share the same sentence and retry
                        // action.
                        Satz(stringResource(R.string.nv_abgebrochen))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "unvollstaendig" -> {
                        Meldung(stringResource(R.string.nv_fehler_unvollstaendig))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "server" -> {
                        Satz(stringResource(R.string.nv_fehler_server))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "unterbrochen" -> {
                        // Unlike the download branch, this one has no guard for gesamt, so a zero
                        // total renders as "0,0".
                        Satz(
                            stringResource(
                                R.string.nv_fehler_unterbrochen,
                                megabytes(z.geladen),
                                megabytes(z.gesamt),
                            ),
                        )
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "netz" -> {
                        Satz(stringResource(R.string.nv_fehler_netz))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "nicht_da" -> {
                        // This branch has no retry button, and it is only reachable when the
                        // version is too old.
                        Satz(stringResource(R.string.nv_nicht_da))
                    }
                    "platz" -> {
                        // The required space comes from akt.groesse, not from values carried by
                        // the error.
                        Meldung(stringResource(R.string.nv_fehler_platz, megabytes(akt.groesse)))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                    "signatur" -> {
                        // A signature error offers no retry.
                        Meldung(stringResource(R.string.nv_fehler_signatur))
                    }
                    else -> {
                        Satz(stringResource(R.string.nv_abgebrochen))
                        Zweitknopf(nochEinmal, { akt.nochEinmal() }, modifier = Modifier.fillMaxWidth())
                    }
                }

            Aktualisierer.Zustand.Keiner -> {}
        }
    }
}

/**
 * Ein mitlaufendes Rad [EvmenixSchleife] links vor dem Inhalt, für Arbeit, deren
 * Ende das Programm nicht kennt (Prüfen, Laden, Installieren).
 */
@Composable
private fun MitSchleife(inhalt: @Composable () -> Unit) {
    // The wheel is centered vertically against the text column beside it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        EvmenixSchleife(modifier = Modifier.padding(end = 12.dp))
        // weight(1f) gives the column the rest of the row, so long sentences wrap next to the
        // wheel instead of pushing it away.
        Column(modifier = Modifier.weight(1f)) { inhalt() }
    }
}

/**
 * Öffnet die Seite dieser App im Store; gelingt das nicht, die Seite bei Google Play
 * im Browser. Fehler werden geschluckt.
 */
private fun imStoreOeffnen(kontext: Context) {
    val playPaket = kontext.packageName
    runCatching {
        kontext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$playPaket")))
    }.onFailure {
        runCatching {
            kontext.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$playPaket")),
            )
        }
    }
}

/**
 * Öffnet die Systemeinstellung, in der diese App Programme installieren darf.
 * Fehler werden geschluckt.
 */
private fun einstellungen(kontext: Context) {
    // If no activity handles the intent, runCatching swallows the failure and nothing happens. The
    // package URI points the settings screen at this app's own entry.
    runCatching {
        kontext.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${kontext.packageName}"),
            ),
        )
    }
}

/** Die warme Fläche, die den Hinweis umschließt. */
@Composable
private fun Flaeche(inhalt: @Composable () -> Unit) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .background(warnenGrund, knopfForm)
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
) { inhalt() }

/** Die Überschrift des Hinweises, für die Bedienhilfe als Überschrift gekennzeichnet. */
@Composable
private fun Titel(text: String) = Text(
    text = text,
    modifier = Modifier.semantics { heading() },
    color = warnen,
    style = MaterialTheme.typography.titleSmall,
)

/** Ein Satz des Hinweises; Änderungen sagt die Bedienhilfe höflich an. */
@Composable
internal fun Satz(text: String) = Text(
    text = text,
    modifier = Modifier.semantics(mergeDescendants = true) {
        // Polite makes accessibility services announce changed text without interrupting, and
        // mergeDescendants reads the sentence as one node.
        liveRegion = LiveRegionMode.Polite
    },
    color = tinte,
    style = MaterialTheme.typography.bodyMedium,
)

/**
 * Zwei Knöpfe, gleichberechtigt. Wenn beide zu breit für eine Reihe sind,
 * rücken sie von selbst untereinander.
 */
@Composable
private fun Knoepfe(
    erst: String,
    onErst: () -> Unit,
    zweit: String,
    onZweit: () -> Unit,
) = FlowRow(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    // The first button gets the Zweitknopf style. FlowRow moves the second one to a new line when
    // both do not fit side by side.
    Zweitknopf(erst, onErst)
    // The minimum height of 48 dp keeps the plain text button a comfortable touch target.
    TextButton(onClick = onZweit, modifier = Modifier.heightIn(min = 48.dp)) { Text(zweit, color = tinte) }
}
