/*
 * Shows the Me-Kasten pairing state of one family as a card, based on the MeKasten value that
 * sitzung.meKasten returns. MeKastenKarte loads that value for the family and reloads it every 30
 * seconds while zustand is set and not "verbunden"; until a value exists, nothing is drawn. The
 * zustand string picks the layout: "code" shows the pairing code as large monospace text and as a
 * QR image from QrBild, "verbunden" shows the connection with its switches, and any other zustand
 * shows only satz. QrBild turns the qr string into a dot matrix with MeKastenRegel.qrPunkte and
 * paints it as a width-by-width grid on a Canvas.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.MeKasten
import de.evmenix.unterwegs.daten.MeKastenRegel
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

import kotlinx.coroutines.delay

/** Abstand zwischen zwei Abfragen, solange der Kasten noch nicht verbunden ist. */
private const val ABFRAGE_SEKUNDEN = 30L

/**
 * Karte zur Me-Kasten-Kopplung: holt den Stand fuer die Familie und fragt
 * erneut nach, bis der Kasten verbunden ist oder kein Zustand mehr vorliegt.
 */
@Composable
fun MeKastenKarte(sitzung: Sitzung, familie: String) {
    // Keyed on familie, so a change of family resets the state to null and hides the card until
    // the new family's value arrives.
    var kasten by remember(familie) { mutableStateOf<MeKasten?>(null) }
    // Also keyed on familie: a new family cancels the running loop during its delay and starts a
    // fresh load, and leaving composition stops the polling.
    LaunchedEffect(familie) {
        kasten = sitzung.meKasten(familie)
        // Ab "verbunden" (oder ohne Zustand) wird nicht weiter abgefragt.
        while (kasten?.zustand != null && kasten?.zustand != "verbunden") {
            // 30 × 1000 = 30000 ms between requests; if a request returns null or a null zustand,
            // the loop condition fails and polling ends.
            delay(ABFRAGE_SEKUNDEN * 1000)
            kasten = sitzung.meKasten(familie)
        }
    }
    // Returning early emits no UI, so the card is absent both before the first load finishes and
    // whenever the latest load gave null.
    val k = kasten ?: return

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.mk_titel),
                color = tinte,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )

            // The branch is chosen by exact string match; a null zustand or any unknown value
            // falls to the else branch, which shows only satz.
            when (k.zustand) {
                "code" -> {
                    if (k.stand.isNotBlank()) {
                        Text(
                            k.stand,
                            color = tinteLeise,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(k.wort, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    // Der Code wird in Mono-Schrift gezeigt; vorgelesen wird die
                    // Fassung aus der Beschreibung des Feldes.
                    val vorlesen = stringResource(R.string.mk_code_vorlesen, k.wort, MeKastenRegel.vorlesen(k.code))
                    // Screen readers hear vorlesen, which is built from wort and the read-aloud
                    // form of k.code, while sighted users see k.anzeige instead.
                    Text(
                        k.anzeige,
                        modifier = Modifier.semantics {
                            // Setting contentDescription here replaces the monospace text for
                            // screen readers, so the code is not read out character by character
                            // in its displayed form.
                            contentDescription = vorlesen
                        },
                        color = tinte,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp,
                    )
                    // Derselbe Code noch einmal als QR-Bild.
                    QrBild(k.qr, stringResource(R.string.mk_qr_beschreibung, MeKastenRegel.vorlesen(k.code)))
                    // bis and satz are always shown in this branch, even when they are blank,
                    // unlike stand above.
                    Text(k.bis, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    Text(k.satz, color = tinte, style = MaterialTheme.typography.bodyMedium)
                }
                "verbunden" -> {
                    // Verbindung in einer Zeile, die Schalter darunter; jeder Schalter
                    // wird mit seinen Unterpunkten als ein Element vorgelesen.
                    Text(
                        k.verbunden,
                        color = tinte,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The optional second line appears only when it has visible text.
                    if (k.zeile.isNotBlank()) {
                        Text(k.zeile, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    }
                    // The heading kopf is drawn only when there is at least one switch and kopf
                    // itself is not blank.
                    if (k.schalter.isNotEmpty()) {
                        if (k.kopf.isNotBlank()) {
                            Text(k.kopf, color = tinte, style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                        for (s in k.schalter) {
                            // mergeDescendants makes s.text and every entry of s.unter a single
                            // accessibility node.
                            Column(
                                modifier = Modifier.semantics(mergeDescendants = true) {},
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(s.text, color = tinte, style = MaterialTheme.typography.bodyMedium)
                                for (u in s.unter) {
                                    Text(u, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // In this branch satz is shown in the quieter colour and only when it is not
                    // blank.
                    if (k.satz.isNotBlank()) {
                        Text(k.satz, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    }
                }
                else -> Text(k.satz, color = tinte, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Zeichnet den QR-Code als Matrix aus einzelnen Quadraten; ohne gueltige
 * Matrix wird nichts angezeigt.
 */
@Composable
private fun QrBild(qr: String, beschreibung: String) {
    // qrPunkte runs again only when qr changes; a null result makes QrBild emit nothing, so the
    // code text above stays as the only display.
    val matrix = remember(qr) { MeKastenRegel.qrPunkte(qr) } ?: return
    // The fixed 200 dp canvas is centred within the full card width.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Canvas(
        modifier = Modifier
            .size(200.dp)
            .background(karte)
            .semantics { contentDescription = beschreibung },
    ) {
        val punkte = matrix.width
        // Cell size in pixels. For example, 200 dp at density 2 gives 400 px, and with 25 cells
        // that is 16 px per cell.
        val pk = size.width / punkte
        for (y in 0 until punkte) for (x in 0 until punkte) {
            // With pk = 16, cell x = 3 starts at 48 px and is 16.5 px wide, so it reaches half a
            // pixel into the next cell at 64 px.
            if (matrix[x, y]) {
                // Etwas groesser gezeichnet, damit sich Nachbarfelder ueberlappen.
                drawRect(tinte, Offset(x * pk, y * pk), Size(pk + 0.5f, pk + 0.5f))
            }
        }
    }
    }
}
