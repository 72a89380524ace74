package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ChatTermin
import de.evmenix.unterwegs.daten.ChatTermine
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

// Inhalt des Blatts im Gespraech mit der Familie: Titel, Text und Knoepfe je nach Art des Blatts.
@Composable
private fun KlientFamilieSeiteSheetContent(
    vonSystemZurueck: () -> Unit,
    blatt: FamBlatt,
    antwortFeld: MutableState<String>,
    fehltFeld: MutableState<Boolean>,
    personenWahl: List<FamilienPerson>,
    termine: List<ChatTermin>,
    terminWahl: MutableState<String>,
    personen: List<FamilienPerson>,
    onTerminWahl: (ChatTermin) -> Unit,
    onGespraechWaehlen: (FamilienPerson) -> Unit,
    weiterDisabled: Boolean,
    meldung: String?,
    weiter: () -> Unit
) {
    // Scrolling together with keyboard padding keeps the text field and button reachable while the
    // keyboard is open.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
            .onPreviewKeyEvent(remember<(KeyEvent) -> Boolean> {
                {
                    if (it.key == Key.Escape) {
                        vonSystemZurueck()
                    }
                    // Escape closes the sheet, but returning false leaves the key event
                    // unconsumed, so other handlers still receive it.
                    false
                }
            }),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Titel des Blatts je nach Art.
        val blattTitel = when (blatt) {
            is FamBlatt.Freigabe -> if (blatt.frei) stringResource(
                R.string.kf_weitergeben_an, blatt.z.an
            ) else stringResource(R.string.kf_nicht_freigeben)
            is FamBlatt.Zurueck -> stringResource(R.string.kk_zurueck_titel)
            is FamBlatt.Erledigt -> stringResource(R.string.kk_erledigt_titel)
            FamBlatt.ErledigtWahl -> stringResource(R.string.kf_erledigt_wahl)
            FamBlatt.Termin -> stringResource(R.string.kf_termin_titel)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                blattTitel,
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // Marking the title as a heading lets screen reader users jump straight to
                        // it.
                        heading()
                    }
            )
            // A minimum height of 48 dp keeps the cancel button a usable touch target.
            TextButton(
                onClick = vonSystemZurueck,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text(stringResource(R.string.app_abbrechen))
            }
        }
        when (blatt) {
            is FamBlatt.Freigabe -> {
                val an = blatt.z.an
                Text(
                    stringResource(
                        if (blatt.frei) R.string.kf_weitergeben_satz else R.string.kf_nicht_satz,
                        blatt.z.von, an
                    ),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = {
                        fehltFeld.value = false
                        antwortFeld.value = it
                    },
                    bezeichnung = if (blatt.frei) {
                        stringResource(R.string.kf_kommentar, blatt.z.von, an)
                    } else {
                        stringResource(R.string.kf_warum_nicht, blatt.z.von)
                    }
                )
                // The warning stays visible only while fehltFeld is true. It names the sending
                // person from blatt.z.von.
                if (fehltFeld.value) {
                    Meldung(
                        stringResource(R.string.kf_warum_fehlt, blatt.z.von)
                    )
                }
                // The action button reuses the sheet title, so title and action always read the
                // same.
                Hauptknopf(
                    blattTitel,
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    aktiv = !weiterDisabled
                )
            }

            is FamBlatt.Zurueck -> {
                Text(
                    if (blatt.n.gelesen) {
                        stringResource(
                            R.string.kk_zurueck_gelesen, blatt.vorname,
                            kurzTag(blatt.n.gelesenAm)
                        )
                    } else {
                        stringResource(R.string.kk_zurueck_ungelesen, blatt.vorname)
                    },
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    stringResource(R.string.kk_zurueck_hinweis),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = { antwortFeld.value = it },
                    bezeichnung = stringResource(R.string.kk_zurueck_grund)
                )
                Hauptknopf(
                    stringResource(R.string.kk_zurueck_knopf),
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    aktiv = !weiterDisabled
                )
            }

            is FamBlatt.Erledigt -> {
                Text(
                    stringResource(R.string.kk_erledigt_satz, blatt.p.vorname),
                    color = tinte,
                    style = MaterialTheme.typography.bodyMedium
                )
                Blattfeld(
                    wert = antwortFeld.value,
                    onWert = {
                        fehltFeld.value = false
                        antwortFeld.value = it
                    },
                    bezeichnung = stringResource(
                        // Pflicht-Schreibung fuer den Klienten.
                        if (blatt.p.kommentarPflicht) {
                            R.string.kk_erledigt_feld_pflicht
                        } else {
                            R.string.kk_erledigt_feld
                        }
                    )
                )
                if (fehltFeld.value) {
                    Meldung(
                        stringResource(R.string.kk_erledigt_feld_fehlt)
                    )
                }
                Hauptknopf(
                    stringResource(R.string.kk_erledigt_titel),
                    onClick = weiter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    aktiv = !weiterDisabled
                )
            }

            FamBlatt.ErledigtWahl -> {
                // With an empty personenWahl only the title and the cancel button are shown.
                personenWahl.forEach { p ->
                    Zweitknopf(
                        stringResource(R.string.kf_gespraech_mit, p.vorname),
                        onClick = { onGespraechWaehlen(p) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            FamBlatt.Termin -> {
                val wahl = terminWahl.value
                // Only appointments that fit the current choice are listed and counted below.
                // Reading terminWahl here recomposes the sheet when the choice changes.
                val gewaehlt = ChatTermine.passende(termine, wahl)
                // Der Kopf nennt, fuer wen die Termine gelten; ohne Namen bleibt er allgemein.
                val fuer = when {
                    // "einzeln" and "zusammen" both apply to both people. A value such as "p3" is
                    // matched against "p" plus each person's person value. Any other value, an
                    // unmatched id or a blank first name yields null and the general sentence.
                    wahl == "einzeln" || wahl == "zusammen" -> stringResource(R.string.kf_fuer_beide)
                    wahl.startsWith("p") -> personen
                        .firstOrNull { "p" + it.person == wahl }
                        ?.vorname
                    else -> null
                }?.takeIf { it.isNotBlank() }
                Text(
                    when {
                        // The singular sentence is used only for exactly one appointment. Any
                        // other count, including zero, uses the plural form with the number. For
                        // example, two matches for "p3" whose first name is Ana give the plural
                        // sentence with 2 and Ana.
                        gewaehlt.size == 1 && fuer != null -> stringResource(
                            R.string.kf_termin_satz_eins_fuer, fuer
                        )
                        gewaehlt.size == 1 -> stringResource(R.string.kf_termin_satz_eins)
                        fuer != null -> stringResource(
                            R.string.kf_termin_satz_mehr_fuer, gewaehlt.size, fuer
                        )
                        else -> stringResource(R.string.kf_termin_satz_mehr, gewaehlt.size)
                    },
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    gewaehlt.forEach { t ->
                        // Ohne vollstaendige Lesefelder wird die Kurzzeile ohne
                        // Schlusspunkt angesagt.
                        val ansage = if (t.lang.isNotBlank() && t.tagLang.isNotBlank() && t.zeit.isNotBlank()) {
                            stringResource(R.string.kf_termin_ansage, t.lang, t.tagLang, t.zeit)
                        } else {
                            // Trailing dots are stripped, so "Mo 10:00." is passed as "Mo 10:00"
                            // and the template controls the closing punctuation.
                            stringResource(R.string.kf_termin_ansage_kurz, t.zeile.trimEnd('.'))
                        }
                        TerminKachel(
                            termin = t,
                            ansage = ansage,
                            onClick = { onTerminWahl(t) }
                        )
                    }
                }
            }

        }
        // The extra message is shown below the content of every sheet type, whenever it is not
        // null.
        meldung?.let { Meldung(it) }
    }
}
