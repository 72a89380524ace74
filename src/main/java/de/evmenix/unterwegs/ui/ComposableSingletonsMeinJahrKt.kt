/*
 * Keeps four fixed composable lambdas for reuse as slot content: two RowScope texts from
 * R.string.abbrechen (only the first tinted famBlauGedrueckt), a receiverless R.string.ab_warum
 * text, and a 10 dp Canvas.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

internal object ComposableSingletonsMeinJahrKt {
    val `lambda-1`: @Composable RowScope.() -> Unit = lambda@{
        Text(
            text = stringResource(R.string.abbrechen),
            color = famBlauGedrueckt
        )
    }
    val `lambda-2`: @Composable RowScope.() -> Unit = lambda@{
        Text(text = stringResource(R.string.abbrechen))
    }
    val `lambda-3`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.ab_warum))
    }
    val `lambda-4`: @Composable () -> Unit = @Composable {
        Canvas(Modifier.size(10.0.dp)) {
            // zelle is called on the Canvas's DrawScope, whose size is the 10 dp square set by the
            // modifier, with fixed arguments, so every use draws the same result.
            this.zelle(null, false, true)
        }
    }
}
