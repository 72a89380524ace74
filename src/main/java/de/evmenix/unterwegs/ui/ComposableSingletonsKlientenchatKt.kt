/*
 * Holds fixed pieces of composable UI as stored lambda values, so each can be handed to a list
 * item, row or slot without building a new lambda on every call. None of them keeps state. Each
 * one reads its strings, and the icon, from resources when it is composed. The values typed on
 * LazyItemScope can serve as lazy list items. The RowScope values can serve as row content, such
 * as button labels.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.fehler

// Shared composable lambdas used by the client chat screen.
internal object `ComposableSingletons$KlientenchatKt` {
  /**
   * The team_kein_netz text also appears further down through Meldung with horizontal padding
   * only. Here it goes through Leerzustand with 16 dp of padding on every side.
   */
  internal val `lambda$890193588`: @Composable LazyItemScope.() -> Unit = {
    Leerzustand(
      stringResource(R.string.team_kein_netz),
      modifier = Modifier.padding(16.dp),
    )
  }

  internal val `lambda$-98023331`: @Composable LazyItemScope.() -> Unit = {
    Leerzustand(
      stringResource(R.string.nachrichten_noch_nichts),
      modifier = Modifier.padding(16.dp),
    )
  }

  /**
   * Title and body are passed by position, so the padding modifier goes in as the third argument.
   */
  internal val `lambda$-1822631653`: @Composable LazyItemScope.() -> Unit = {
    Leerzustand(
      stringResource(R.string.kk_leer_titel),
      stringResource(R.string.kk_leer_text),
      Modifier.padding(16.dp),
    )
  }

  internal val `lambda$-495488424`: @Composable LazyItemScope.() -> Unit = {
    Meldung(
      stringResource(R.string.team_kein_netz),
      Modifier.padding(horizontal = 16.dp),
    )
  }

  internal val `lambda$-1410590285`: @Composable LazyItemScope.() -> Unit = {
    ZuletztNachgesehen()
  }

  internal val `lambda$142991114`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.akku_nicht_jetzt),
      color = famBlauGedrueckt,
    )
  }

  /**
   * The icon has no content description because the text beside it carries the meaning. The
   * leading space in the text keeps the label off the 18 dp check icon.
   */
  internal val `lambda$-2080397135`: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_haken),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = famBlauGedrueckt,
    )
    Text(
      text = " ${stringResource(R.string.kk_erledigt)}",
      color = famBlauGedrueckt,
    )
  }

  internal val `lambda$1181874408`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.kk_weitergeben),
      color = famBlauGedrueckt,
    )
  }

  internal val `lambda$-1912085890`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.abbrechen),
      color = famBlauGedrueckt,
    )
  }

  /**
   * This one has no RowScope receiver, so it fits a slot whose children are not laid out in a row.
   */
  internal val `lambda$113835182`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.kk_absage_frage_text))
  }

  /**
   * It uses the fehler color instead of famBlauGedrueckt, which sets this action apart from the
   * abbrechen labels.
   */
  internal val `lambda$1696402486`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.kk_termin_absagen),
      color = fehler,
    )
  }

  /**
   * The content matches the earlier abbrechen label but is kept as its own value.
   */
  internal val `lambda$841863028`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.abbrechen),
      color = famBlauGedrueckt,
    )
  }
}
