/*
 * Holds one fixed RowScope composable showing the R.string.abbrechen text in the default Text
 * color, reusable as the same slot-content instance.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R

internal object ComposableSingletonsMenueKt {
    val `lambda-1`: @Composable RowScope.() -> Unit = lambda@{
        Text(text = stringResource(R.string.abbrechen))
    }
}
