/*
 * Shows a substitution request as a card and the content of an open gap card, and routes the
 * user's answer to a request. The card and the root functions share two states: auswahl holds the
 * pending choice as a request paired with accept or decline, and busy blocks both buttons. A
 * button click only stores the choice in auswahl. Sending happens later, when
 * rootVertretungBestaetigen clears the choice, sets busy and starts the send in a coroutine.
 * rootVertretungSchliessen drops the choice without sending.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Anfrage
import de.evmenix.unterwegs.daten.Luecke
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Vertretungslage
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Karte einer Vertretungsanfrage mit Knöpfen zum Einspringen und Absagen. */
@Composable
internal fun VertretungAnfrageKarte(
    anfrage: Anfrage,
    auswahl: MutableState<Pair<Anfrage, Boolean>?>,
    busy: MutableState<Boolean>,
) {
    // The card emits this column, an optional warning and the button row side by side into the
    // caller's layout. Merged semantics let a screen reader announce client, time and assignment
    // as one item.
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Text(
            anfrage.klient,
            color = tinte,
            style = MaterialTheme.typography.titleMedium,
        )
        // Example: with wann "Di 8:00" and termine 3, " · " and the termine_n text are appended.
        // With 1 or fewer appointments only wann is shown.
        Text(
            anfrage.wann +
                if (anfrage.termine > 1) " · " + stringResource(R.string.termine_n, anfrage.termine)
                else "",
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(R.string.vt_einsatz_zeile, anfrage.wer),
            color = tinteLeise,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // If accepting is impossible, the overlap text appears and the accept button below is left
    // out, so only declining remains.
    if (!anfrage.zusagenMoeglich) {
        Text(
            stringResource(R.string.vt_ueberschneidung, anfrage.ueberschneidung),
            color = warnen,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (anfrage.zusagenMoeglich) {
            // This records only (anfrage, true) as the pending choice. Both buttons are disabled
            // while busy is true.
            Hauptknopf(
                stringResource(R.string.vt_einspringen),
                onClick = { setVertretungAuswahl(auswahl, anfrage to true) },
                enabled = !vertretungBusy(busy),
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
        Zweitknopf(
            stringResource(R.string.vt_kann_nicht),
            onClick = { setVertretungAuswahl(auswahl, anfrage to false) },
            enabled = !vertretungBusy(busy),
        )
    }
}

internal fun rootLueckeKlick(onClick: (Unterseite.Luecke) -> Unit, luecke: Luecke) {
    // The subpage target carries only the gap's short area, appointment id and fuer.
    onClick(Unterseite.Luecke(luecke.bereichKurz, luecke.terminId, luecke.fuer))
}

/** Inhalt der Karte einer offenen Lücke: Tag und Zeit, darunter Bereich und Einsatz. */
@Composable
internal fun ColumnScope.VertretungLueckeInhalt(luecke: Luecke) {
    Column(
        Modifier
            .padding(14.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Blank parts are dropped before joining, so an empty zeit gives "Mo" instead of "Mo, ".
        Text(
            listOf(luecke.tag, luecke.zeit).filter { it.isNotBlank() }.joinToString(", "),
            color = tinte,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            listOf(luecke.bereich, stringResource(R.string.vt_einsatz_zeile, luecke.fuer))
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            color = tinteLeise,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

internal fun rootVertretungBestaetigen(
    scope: CoroutineScope,
    auswahl: MutableState<Pair<Anfrage, Boolean>?>,
    busy: MutableState<Boolean>,
    sitzung: Sitzung,
    anfrage: Anfrage,
    zusage: Boolean,
    quittung: MutableState<Pair<Boolean, String>?>,
    lage: MutableState<Vertretungslage?>,
    nichtGesendet: String,
    serverFehler: String,
) {
    // The choice is cleared and busy set synchronously, before the coroutine starts, so the
    // buttons are disabled at the next recomposition.
    setVertretungAuswahl(auswahl, null)
    setVertretungBusy(busy, true)
    scope.launch {
        // busy is passed on as sendet, and this function never resets it itself.
        vertretungAntwortSenden(
            sitzung, anfrage, zusage, quittung, lage, nichtGesendet, serverFehler,
            sendet = busy,
        )
    }
}

/**
 * Closing drops only the pending choice and leaves busy unchanged.
 */
internal fun rootVertretungSchliessen(auswahl: MutableState<Pair<Anfrage, Boolean>?>) {
    setVertretungAuswahl(auswahl, null)
}

private fun setVertretungAuswahl(
    state: MutableState<Pair<Anfrage, Boolean>?>,
    wert: Pair<Anfrage, Boolean>?,
) {
    state.value = wert
}

/**
 * These helpers keep every read and write of the two shared states in one place.
 */
private fun vertretungBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setVertretungBusy(state: MutableState<Boolean>, wert: Boolean) {
    state.value = wert
}
