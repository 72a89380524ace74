/*
 * Holds ready-made composable lambdas that each draw one localized string, to be passed as slot
 * content for buttons, dialog titles and bodies, and field labels. Values with a RowScope receiver
 * fit slots that lay out their content in a row, such as button content, and the rest fit plain
 * slots. As top-level vals, each gives every caller the same lambda instance, and stringResource
 * looks up the text only when the lambda runs during composition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

internal val einreichenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_einreichen_knopf)) }

/**
 * Draws the same text as abbrechenKnopf2, anhaengenAbbrechen and zuruecknehmenAbbrechen, but each
 * is a separate value, so editing one leaves the others unchanged.
 */
internal val abbrechenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

internal val zurueckziehenFrage: @Composable () -> Unit = { Text(stringResource(R.string.fk_zurueckziehen_frage)) }

internal val zurueckziehenText: @Composable () -> Unit = { Text(stringResource(R.string.fk_zurueckziehen_text)) }

internal val zurueckziehenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_zurueckziehen_knopf)) }

internal val abbrechenKnopf2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

internal val verwerfenFrage: @Composable () -> Unit = { Text(stringResource(R.string.fk_verwerfen_frage)) }

internal val verwerfenText: @Composable () -> Unit = { Text(stringResource(R.string.fk_verwerfen_text)) }

internal val verwerfenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_verwerfen)) }

internal val weiterEintragen: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_weiter_eintragen)) }

/**
 * Gives the same output as verwerfenKnopf, but is kept as its own value.
 */
internal val postVerwerfenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_verwerfen)) }

internal val postBehalten: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_post_behalten)) }

/**
 * The explicit color overrides the content color that the surrounding slot would otherwise give
 * the text.
 */
internal val abbrechenBlau: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.abbrechen), color = famBlauGedrueckt)
}

/**
 * Draws nothing, so a caller can fill a slot that requires a composable without showing anything.
 */
internal val leer: @Composable () -> Unit = {}

internal val anhaengenAbbrechen: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

internal val quittungAnhaengen: @Composable () -> Unit = { Text(stringResource(R.string.fk_quittung_anhaengen)) }

internal val kilometer: @Composable () -> Unit = { Text(stringResource(R.string.fk_kilometer)) }

internal val preis: @Composable () -> Unit = { Text(stringResource(R.string.fk_preis)) }

internal val entfernenKnopf: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.fk_entfernen_knopf)) }

internal val zuruecknehmenAbbrechen: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.abbrechen)) }

internal val heute: @Composable () -> Unit = { Text(stringResource(R.string.hg_b_heute)) }

internal val gestern: @Composable () -> Unit = { Text(stringResource(R.string.hg_b_gestern)) }

/**
 * Like abbrechenBlau, it draws its label in famBlauGedrueckt instead of the slot's default color.
 */
internal val quittungWegBlau: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.fk_quittung_weg), color = famBlauGedrueckt)
}
