/*
 * Keeps one shared row content block, built once with the object, showing a string resource in the
 * famBlauGedrueckt color.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

@Suppress("unused", "RedundantSuspendModifier", "UNUSED_PARAMETER")
internal object ComposableSingletonsNeuerungenFensterKt {
    /**
     * The RowScope receiver means this is meant for a row-shaped slot, such as a button's content.
     */
    public val lambda: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.alles_klar),
            color = famBlauGedrueckt,
        )
    }
}
