/*
 * Loads a PDF attachment of a record through the session, opens it as a PdfDokument and shows one
 * of three states: an error with an optional retry, a loading notice with byte progress, or the
 * pages. UnterlageSeite owns all state. A LaunchedEffect keyed on akte, datei and the retry
 * counter fetches and opens the file. A DisposableEffect on the same record closes it and calls
 * akteVergessen. Seiten stacks the pages with one shared zoom and one shared horizontal scroll,
 * and SeiteBild requests each page bitmap at a pixel width derived from that zoom.
 */
package de.evmenix.unterwegs.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zeigt eine PDF-Unterlage einer Akte an.
 *
 * Lädt die Datei über die [Sitzung], zeigt währenddessen den Fortschritt und bei Fehlern eine Meldung
 * mit der Möglichkeit, es noch einmal zu versuchen.
 */
@Composable
fun UnterlageSeite(
    sitzung: Sitzung,
    akte: String,
    datei: String,
    titel: String,
    wasserzeile: String,
    innen: PaddingValues,
) {
    // Stays null while loading and after any failure, so the when below falls to the error or
    // loading branch.
    var dokument by remember { mutableStateOf<PdfDokument?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Bytes read and total bytes from the progress callback; a total of 0 hides the progress line.
    var geladen by remember { mutableStateOf(0L to 0L) }
    // Retry counter; because it is a key of the LaunchedEffect, incrementing it starts a new load.
    var versuch by remember { mutableStateOf(0) }
    val keinNetz = stringResource(R.string.ak_pdf_ohne_netz, titel)
    val nichtDa = stringResource(R.string.ak_pdf_nicht_da, titel)
    val kaputt = stringResource(R.string.ak_pdf_kaputt, titel)

    LaunchedEffect(akte, datei, versuch) {
        // Clears the previous error first so a retry shows the loading state again.
        fehler = null
        sitzung.unterlageLaden(akte, datei) { gelesen, gesamt -> geladen = gelesen to gesamt }
            .onSuccess { pfad ->
                // Lässt sich die Datei nicht als PDF öffnen, wird sie verworfen und als kaputt gemeldet.
                var neu: PdfDokument? = null
                // If the effect is cancelled while opening on IO, a document already created is
                // closed before the cancellation is rethrown.
                try {
                    // runCatching turns any failure of the PdfDokument constructor into null.
                    withContext(Dispatchers.IO) { neu = runCatching { PdfDokument(pfad) }.getOrNull() }
                } catch (e: CancellationException) {
                    neu?.schliessen()
                    throw e
                }
                dokument = neu
                // Null means the file could not be opened as a PDF, so the file at pfad is deleted
                // and kaputt is reported.
                if (dokument == null) {
                    pfad.delete()
                    fehler = kaputt
                }
            }
            .onFailure { e ->
                fehler = if (ohneNetz(e)) keinNetz else nichtDa
            }
    }

    // Beim Verlassen das Dokument schließen und die Akte vergessen.
    DisposableEffect(akte, datei) {
        // Runs when akte or datei change or the page leaves composition; the reference is cleared
        // so nothing uses the closed document.
        onDispose {
            dokument?.schliessen()
            dokument = null
            sitzung.akteVergessen()
        }
    }

    val d = dokument
    val f = fehler
    // The error takes precedence over loading, and pages are shown only with a document and no
    // error.
    when {
        f != null -> Column(
            Modifier.fillMaxSize().padding(innen).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Meldung(f)
            // Only the not-available message has no retry; offline and broken-file errors offer
            // one.
            if (f != nichtDa) {
                Zweitknopf(stringResource(R.string.ak_noch_einmal), { versuch += 1 })
            }
        }
        d == null -> Column(Modifier.fillMaxSize().padding(innen).padding(16.dp), verticalArrangement = Arrangement.Top) {
            Leerzustand(
                stringResource(R.string.ak_pdf_laedt),
                geladen.second.takeIf { it > 0L }?.let { gesamt ->
                    stringResource(R.string.ak_pdf_fortschritt, groesse(geladen.first), groesse(gesamt))
                },
            )
        }
        else -> Seiten(d, wasserzeile, innen)
    }
}

/**
 * Zeigt die Seiten des Dokuments untereinander in einer Liste; Doppeltippen vergrößert sie auf das Doppelte.
 */
@Composable
private fun Seiten(dokument: PdfDokument, wasserzeile: String, innen: PaddingValues) {
    // 1 fits the pages to the width; 2 doubles them.
    var zoom by remember { mutableFloatStateOf(1f) }
    // A single scroll state passed to every row, so all pages scroll sideways together.
    val scrollt = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize().padding(innen).background(flaecheGefuellt)) {
        // Verfügbare Breite abzüglich der seitlichen Einrückung der Zeilen (2 × 8 dp).
        val breite = this@BoxWithConstraints.maxWidth - 16.dp
        // Render width in pixels. For example, 360 dp available gives breite 344 dp; at zoom 2
        // that is 688 dp, or 2064 px at density 3. A new zoom changes raster, which restarts each
        // page's produceState.
        val raster = with(LocalDensity.current) { (zoom * breite).roundToPx() }
        LazyColumn(
            Modifier
                .fillMaxSize()
                // Doppeltippen wechselt zwischen Einpassen und doppelter Größe.
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { zoom = if (zoom > 1f) 1f else 2f }) },
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One row per page index, from 0 to anzahl − 1.
            items(dokument.anzahl) { nr ->
                // Alle Seiten teilen sich einen gemeinsamen waagerechten Scrollzustand.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(scrollt).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) { SeiteBild(dokument, nr, raster, zoom * breite, wasserzeile) }
            }
        }
    }
}

/**
 * Shows one page bitmap rendered at raster pixels but laid out at breite dp, with the watermark
 * line over its top-left corner.
 */
@Composable
private fun SeiteBild(dokument: PdfDokument, nr: Int, raster: Int, breite: Dp, wasserzeile: String) {
    // Restarts when dokument, nr or raster change; the value stays null until zeichnen returns,
    // which keeps the placeholder visible.
    val bild by produceState<Bitmap?>(null, dokument, nr, raster) { value = dokument.zeichnen(nr, raster) }
    // nr is zero-based, so the description counts pages from 1.
    val beschreibung = stringResource(R.string.ak_pdf_seite, nr + 1, dokument.anzahl)
    Box(
        Modifier
            .width(breite)
            .background(karte)
            .semantics(mergeDescendants = false) { contentDescription = beschreibung },
        contentAlignment = Alignment.TopStart,
    ) {
        // FillWidth scales the bitmap to the box width, so a zoomed render fills the widened box.
        bild?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
            // Platzhalter im Seitenverhältnis der Seite, solange das Bild noch nicht gezeichnet ist.
            ?: Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(dokument.verhaeltnis(nr))
                    .heightIn(min = 200.dp),
            )
        // Wasserzeile oben links über der Seite.
        Text(
            wasserzeile,
            Modifier
                .align(Alignment.TopStart)
                .background(karte.copy(alpha = 0.85f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = tinteLeise,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Dateigröße lesbar: ab 1 MiB in MB mit einer Nachkommastelle, sonst in KB (mindestens 1). */
fun groesse(bytes: Long): String = when {
    // The threshold is 1 MiB. For example, 1_572_864 bytes gives 1.5 MB, formatted with DEUTSCH.
    // Below the threshold, bytes are integer-divided by 1024, so 1023 bytes, 0 and negative values
    // all show as 1 KB.
    bytes >= 1_048_576L -> "%.1f MB".format(DEUTSCH, bytes / 1_048_576.0)
    else -> "${(bytes / 1024L).coerceAtLeast(1L)} KB"
}
