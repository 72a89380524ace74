/*
 * Holds composable content blocks as top-level values, each initialized once and reusable wherever
 * a slot lambda is expected. Blocks with a RowScope receiver match the content parameter of
 * Material buttons, while plain ones fit unscoped slots such as dialog text. Each block shows one
 * label from string resources, and a few add a theme color.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.fehler

/** Marker "+" in titleLarge, für Screenreader ausgeblendet. */
internal val plusText: @Composable () -> Unit = {
    Text("+", Modifier.clearAndSetSemantics { }, style = MaterialTheme.typography.titleLarge)
}

/**
 * The color famBlauGedrueckt overrides the content color the button would otherwise supply.
 */
internal val cancelBlueButtonAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.abbrechen), color = famBlauGedrueckt)
}

internal val cancelBlueButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.abbrechen), color = famBlauGedrueckt)
}

/**
 * Colored with fehler to set the delete confirmation apart.
 */
internal val deleteConfirmButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.tz_loeschen_ja), color = fehler)
}

/**
 * Without an explicit color, Text falls back to the content color of the surrounding button.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

/**
 * No receiver, so it fits unscoped slots such as a dialog body.
 */
internal val deleteQuestionText: @Composable () -> Unit = { Text(stringResource(R.string.tz_loeschen_frage)) }

internal val yesNotAfterAllButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.vt_doch_nicht_ja)) }

internal val cancelButtonPlain: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

internal val todayQuestionText: @Composable () -> Unit = { Text(stringResource(R.string.tz_heute_frage)) }

internal val moveButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tz_verschieben)) }

internal val cancellationButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tz_ausfall)) }
