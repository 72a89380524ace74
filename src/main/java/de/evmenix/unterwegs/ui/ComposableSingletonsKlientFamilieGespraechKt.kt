/*
 * Supplies parameterless composable content lambdas for buttons and one text block. Each reads its
 * label through stringResource when composed, so the text follows the current locale, and takes
 * its color from theme values. Because they are stored in object properties, every caller reuses
 * the same lambda instances.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.fehler

/** Shared composable lambdas used by the client family conversation screen. */
object ComposableSingletonsKlientFamilieGespraechKt {
  /**
   * Lays out the icon, an 8 dp gap and the label in the caller's row, both in famBlauGedrueckt.
   * The null contentDescription treats the icon as decorative, since the text beside it names the
   * action.
   */
  val terminEinfuegenButton: @Composable (RowScope.() -> Unit) = {
        Icon(
          painter = painterResource(R.drawable.ic_termine),
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = famBlauGedrueckt,
        )
        Spacer(Modifier.width(8.dp))
        Text(
          text = stringResource(R.string.kf_termin_einfuegen),
          color = famBlauGedrueckt,
          style = MaterialTheme.typography.labelLarge,
        )
      }

  val abbrechenButton: @Composable (RowScope.() -> Unit) = {
        Text(
          text = stringResource(R.string.abbrechen),
          color = famBlauGedrueckt,
        )
      }

  /**
   * This is a plain function type without a RowScope receiver, so it can be composed in any slot,
   * not only inside a Row.
   */
  val absageFrageText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.kk_absage_frage_text))
      }

  /**
   * Uses the fehler color instead of famBlauGedrueckt, which sets this label apart from the cancel
   * labels.
   */
  val terminAbsagenButton: @Composable (RowScope.() -> Unit) = {
        Text(
          text = stringResource(R.string.kk_termin_absagen),
          color = fehler,
        )
      }

  /**
   * Renders the same label and color as abbrechenButton.
   */
  val abbrechenAbsageButton: @Composable (RowScope.() -> Unit) = {
        Text(
          text = stringResource(R.string.abbrechen),
          color = famBlauGedrueckt,
        )
      }
}
