/*
 * Provides composable lambdas that each show one string resource as Text, two with a RowScope
 * receiver so they fit row-scoped content slots such as button bodies.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

/**
 * Only this label sets an explicit color; the others fall back to the content color supplied by
 * their surroundings.
 */
val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.abbrechen), color = famBlauGedrueckt) }

val gbTextLambda: @Composable () -> Unit = { Text(text = stringResource(id = R.string.gb_text)) }

val gbTextPlatzLambda: @Composable () -> Unit = { Text(text = stringResource(id = R.string.gb_text_platz)) }

val sendButtonLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.gb_senden)) }
