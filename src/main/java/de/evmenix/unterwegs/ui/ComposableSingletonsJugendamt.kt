/*
 * Composable lambdas are held as object vals, so each instance is created once and reused. Four
 * are RowScope button contents: the same two labels appear once in the default color and once
 * tinted famBlauGedrueckt. The other four take no receiver and suit plain text slots.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

// Button contents and field labels used by the Jugendamt screens.
object `ComposableSingletons$JugendamtKt` {
    /**
     * With no color given, Text uses the surrounding content color, so this follows the enclosing
     * button's colors, unlike the tinted variant below.
     */
    internal val `lambda$-1276429707`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.ja_zuruecknehmen)) }

    internal val `lambda$-2092476937`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.abbrechen)) }

    internal val `lambda$-1152304562`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.ja_zuruecknehmen), color = famBlauGedrueckt) }

    internal val `lambda$-1337051393`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.abbrechen), color = famBlauGedrueckt) }

    internal val `lambda$246456804`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.ja_feld_name)) }

    internal val `lambda$-1637204773`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.ja_feld_telefon)) }

    internal val `lambda$2114576079`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.ja_email_falsch)) }

    internal val `lambda$-1868467492`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.ja_feld_email)) }
}
