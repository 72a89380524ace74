/*
 * Holds fixed composable lambdas used as content slots: the cancel button label and four lazy-list
 * items for the calendar list, namely a no-network notice, a loading line, an empty state and a
 * section heading. Each is a top-level value, so it is built once and the same lambda is handed to
 * every caller and every recomposition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

// Content of the Abbrechen button.
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(id = de.evmenix.unterwegs.R.string.abbrechen), color = famBlauGedrueckt)
}

/**
 * Wraps the notice in Meldung with 16 dp padding, so it lines up with the other calendar items
 * below.
 */
internal val teamNoNetworkItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
  Meldung(text = androidx.compose.ui.res.stringResource(id = de.evmenix.unterwegs.R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
}

/**
 * Uses the quieter tinteLeise colour and body style, so the loading line reads as a hint rather
 * than content.
 */
internal val loadingCalendarItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(id = de.evmenix.unterwegs.R.string.kal_laedt), color = tinteLeise, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
}

/**
 * Passes only a title to Leerzustand; the 16 dp padding matches the other list items.
 */
internal val emptyCalendarItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
  Leerzustand(titel = androidx.compose.ui.res.stringResource(id = de.evmenix.unterwegs.R.string.wk_leer), modifier = Modifier.padding(16.dp))
}

/**
 * The semantics heading marks this line as a heading for accessibility services; the padding
 * leaves more room above than below, so it stays close to the group it introduces.
 */
internal val skilledWorkersHeadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
  Text(text = androidx.compose.ui.res.stringResource(id = de.evmenix.unterwegs.R.string.wk_fachkraefte), color = tinte, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp).semantics { heading() })
}
