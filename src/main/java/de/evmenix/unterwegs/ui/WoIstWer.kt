package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Titel, Text und Schaltflächen des Erlauben-Dialogs.
internal val allowTitleContent: @Composable () -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben_titel))
}

/**
 * Plain () -> Unit, without a receiver, fits dialog title and text slots.
 */
internal val allowTextContent: @Composable () -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben_text))
}

/**
 * RowScope receiver matches a button's content slot; the string resolves at composition, following
 * the current locale.
 */
internal val allowButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_erlauben))
}

internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_nicht_jetzt))
}

/**
 * Label only; the click action comes from the enclosing button.
 */
internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_einstellungen_oeffnen))
}

internal val onlyOpenButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(de.evmenix.unterwegs.R.string.wo_nur_offen))
}
