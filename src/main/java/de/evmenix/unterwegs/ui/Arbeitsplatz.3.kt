/*
 * Shared Compose building blocks that screens assemble into one layout. Seite is the outer frame
 * that scrolls and refreshes, and it hosts the caller's content. Kopf, Kasten and Bestaetigung are
 * placed inside that content as section titles, bordered boxes and confirmation lines. Colours and
 * shapes come from the theme package, so the pieces match without any state shared between them.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte

// Scrollable page frame with pull-to-refresh; content moves above the keyboard.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Seite(
    innen: PaddingValues,
    laedt: Boolean,
    onNeu: () -> Unit,
    inhalt: @Composable () -> Unit,
) {
    // The indicator only mirrors laedt: onNeu fires on a pull, and the caller must set laedt back
    // to false or the spinner stays.
    PullToRefreshBox(
        isRefreshing = laedt,
        onRefresh = onNeu,
        modifier = Modifier
            .fillMaxSize()
            .padding(innen),
    ) {
        // The scrollable Column passes drag events to the refresh box, so a pull starts only at
        // the top of the scroll. Padding comes after verticalScroll so it scrolls with the
        // content, and imePadding adds the keyboard height at the bottom so focused fields can be
        // scrolled into view.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { inhalt() }
    }
}

/**
 * Heading semantics let screen readers jump between section titles; the 6dp top padding adds to
 * the 10dp spacing from Seite.
 */
@Composable
internal fun Kopf(text: String) = Text(
    text,
    style = MaterialTheme.typography.titleMedium,
    color = tinte,
    modifier = Modifier
        .padding(top = 6.dp)
        .semantics { heading() },
)

/**
 * Flat card with no elevation: the border alone separates it, and breite is in dp, so breite = 2
 * gives a 2dp line in rand.
 */
@Composable
internal fun Kasten(
    rand: Color = kartenlinie,
    breite: Int = 1,
    inhalt: @Composable () -> Unit,
) = Card(
    Modifier.fillMaxWidth(),
    shape = kartenForm,
    colors = CardDefaults.cardColors(containerColor = karte),
    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    border = BorderStroke(breite.dp, rand),
) {
    // Children sit 14dp from the border with 6dp between them.
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { inhalt() }
}

// Screen readers announce changes of this text politely.
@Composable
fun Bestaetigung(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodyMedium,
    color = erledigt,
    modifier = Modifier
        .fillMaxWidth()
        .background(flaecheGefuellt, knopfForm)
        .padding(horizontal = 12.dp, vertical = 10.dp)
        .semantics { liveRegion = LiveRegionMode.Polite },
)
