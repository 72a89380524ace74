/*
 * Supplies composable slot content, a question text and two row-scoped button labels, each reading
 * its localized string at composition time.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R

val loesenFrageLambda: @Composable () -> Unit = { Text(text = stringResource(id = R.string.gk_loesen_frage)) }

val loesenKnopfLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.gk_loesen_knopf)) }

/**
 * Same abbrechen string as cancelButtonLambda, but without the famBlauGedrueckt tint.
 */
val abbrechenButtonLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.abbrechen)) }
