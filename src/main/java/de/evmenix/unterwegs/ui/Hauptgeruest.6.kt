/*
 * Draws two pieces of the app's top-level chrome: a bottom navigation bar with one item per Reiter
 * entry, and a top row with a word mark and a menu button. The navigation bar takes the active
 * Reiter from the caller but reports clicks as an index into Reiter.entries, so the caller has to
 * map that index back using the same entry order. A count badge is drawn only on the selected
 * item's icon. The top row lets the caller move focus to the menu button through the
 * FocusRequester it passes in.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.zahl

// Navigation bar with count badges, and the top brand row with its menu button.

@Composable
internal fun Reiterleiste(aktiv: Reiter, anklicken: (Int) -> Unit) {
    // isTraversalGroup makes accessibility services treat all the items as one group, so they are
    // visited together before moving on.
    NavigationBar(modifier = Modifier.semantics { isTraversalGroup = true }) {
        // The position in Reiter.entries sets both the order of the items and the index passed to
        // anklicken.
        Reiter.entries.forEachIndexed { index, reiter ->
            val ausgewaehlt = reiter == aktiv
            val anzahl = reiter.anzahl
            // The state description is the item's 1-based position, so the third entry is
            // announced as "3".
            val zustand = (index + 1).toString()
            NavigationBarItem(
                selected = ausgewaehlt,
                onClick = { anklicken(index) },
                modifier = Modifier
                    .testTag(stringResource(reiter.erkennung))
                    .semantics {
                        stateDescription = zustand
                    },
                icon = {
                    if (ausgewaehlt) {
                        // Wrapping the icon in a Box lets the badge be placed relative to the icon
                        // rather than the whole item.
                        Box {
                            Icon(painterResource(reiter.zeichen), contentDescription = null, tint = famBlauGedrueckt)
                            // Count badge at the upper right of the icon
                            if (anzahl > 0) {
                                // The badge moves 16dp right and 4dp up to sit at the icon's
                                // corner. Its minimum size is 20dp by 20dp, so single digits show
                                // as a circle and longer text makes it wider.
                                Box(
                                    modifier = Modifier
                                        .offset(x = 16.dp, y = (-4).dp)
                                        .heightIn(min = 20.dp)
                                        .widthIn(min = 20.dp)
                                        .background(zahl, shape = CircleShape)
                                        .padding(horizontal = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Counts above 99 are capped, so 150 shows "99+" while 7 shows
                                    // "7".
                                    Text(
                                        text = if (anzahl > 99) "99+" else anzahl.toString(),
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = 14.sp
                                    )
                                }
                            }
                        }
                    } else {
                        // Unselected items get the default tint and no badge, whatever their
                        // count.
                        Icon(painterResource(reiter.zeichen), contentDescription = null)
                    }
                },
                label = {
                    Text(
                        stringResource(reiter.wort),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                },
            )
        }
    }
}

@Composable
internal fun Markenzeile(
    traeger: String,
    menueKnopf: FocusRequester,
    onMenue: () -> Unit,
) {
    // The background comes before the status-bar inset padding, so the grund colour also fills the
    // area behind the status bar while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(grund)
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f, the word mark takes all width the menu button leaves, so the button
        // stays at the end of the row.
        Wortmarke(
            traeger = traeger,
            modifier = Modifier
                .weight(1f)
                .padding(end = 4.dp),
        )
        // The focusRequester modifier attaches the caller's menueKnopf, so the caller can request
        // focus on this button.
        MenueKnopf(
            onClick = onMenue,
            modifier = Modifier.focusRequester(menueKnopf),
        )
    }
}
