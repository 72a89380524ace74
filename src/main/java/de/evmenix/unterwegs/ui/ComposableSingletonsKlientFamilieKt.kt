/*
 * Provides one reusable row content lambda that shows a closing label from string resources in the
 * tinte color.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.tinte

/** Shared composable lambdas used by the client family screen. */
object ComposableSingletonsKlientFamilieKt {
  /**
   * The RowScope receiver limits it to row-based slots. The label is looked up at composition
   * time.
   */
  val kkWegSchliessenButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.kk_weg_schliessen), color = tinte)
      }
}
