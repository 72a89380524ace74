/*
 * Holds eight fixed composable lambdas, each showing one Text from a string resource, so callers
 * can pass the same instance as slot content on every recomposition. Five take a RowScope receiver
 * for slots laid out as a row, and three take none. Row labels are tinted famBlauGedrueckt, except
 * lambda-7, which uses tinte.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.tinte

internal object ComposableSingletonsMeVerbindenKt {
    val `lambda-1`: @Composable RowScope.() -> Unit = lambda@{
        Text(
            text = stringResource(R.string.me_abbrechen),
            color = famBlauGedrueckt
        )
    }
    val `lambda-2`: @Composable RowScope.() -> Unit = lambda@{
        Text(
            text = stringResource(R.string.mod_abmelden),
            color = famBlauGedrueckt
        )
    }
    val `lambda-3`: @Composable RowScope.() -> Unit = lambda@{
        // The ‹ prefix is joined in code rather than stored in the resource, so it appears
        // whichever translation stringResource returns.
        Text(
            text = "‹ " + stringResource(R.string.zurueck),
            color = famBlauGedrueckt
        )
    }
    val `lambda-4`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.mod_an_beide))
    }
    val `lambda-5`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.mod_grund))
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = lambda@{
        Text(
            text = stringResource(R.string.mod_beenden),
            color = famBlauGedrueckt
        )
    }
    val `lambda-7`: @Composable RowScope.() -> Unit = lambda@{
        Text(
            text = stringResource(R.string.me_abbrechen),
            color = tinte
        )
    }
    val `lambda-8`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.mod_beenden_frage))
    }
}
