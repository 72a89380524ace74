package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung

// Top bar title and actions, the top bar button and the tab bar of the main
// screen scaffold. Members used here, declared elsewhere in this file:
// private fun selectedTab(state: MutableIntState): Int
// private fun setSelectedTab(state: MutableIntState, i: Int)
// private fun klientTitle(state: MutableState<String>): String
// private fun teamAction(state: MutableState<(() -> Unit)?>): (() -> Unit)?
// private fun setMenuOpen(state: MutableState<Boolean>, z: Boolean)
// private fun unterseiten(state: MutableState<List<Unterseite>>): List<Unterseite>
// private fun setUnterseiten(state: MutableState<List<Unterseite>>, list: List<Unterseite>)
// private fun setSheetVisible(state: MutableState<Boolean>, z: Boolean)
// private fun setGespraech(state: MutableState<Gespraech?>, gespraech: Gespraech?)
// private fun setKlientGespraech(state: MutableState<KlientGespraech?>, gespraech: KlientGespraech?)
// private fun setFamilie(state: MutableState<Familie?>, familie: Familie?)
// private fun setDokuSeiten(state: MutableState<List<DokuSeite>>, list: List<DokuSeite>)
// private fun setTitle(state: MutableState<String?>, s: String?)
// @Composable private fun Reiterleiste(selected: Int, count: Int, onSelect: (Int) -> Unit)

// ── Sheet öffnen ──────────────────────────────────────────────────────

private fun openSheet(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, true)
}

@Composable
private fun BottomButton(
    gespraech: Gespraech?,
    klientGespraech: KlientGespraech?,
    sheetOffen: Boolean,
    unterseite: Unterseite?,
    familie: Familie?,
    dokuSeite: DokuSeite?,
    onClick: () -> Unit,
) {
    // Only shown while a chat, the sheet or a sub page is open
    val zeigen = gespraech != null || klientGespraech != null ||
        sheetOffen || unterseite != null || familie != null || dokuSeite != null
    // When nothing is open, no button is composed at all rather than a disabled one.
    if (!zeigen) return
    // A minimum height of 48 dp keeps the touch target at the common accessibility size even for a
    // single glyph.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text("←", style = MaterialTheme.typography.titleLarge)
    }
}

// ── Tab-Leiste ────────────────────────────────────────────────────────

@Composable
private fun Reiterleiste(
    sitzung: Sitzung,
    selectedTab: MutableIntState,
    gespraech: MutableState<Gespraech?>,
    klientGespraech: MutableState<KlientGespraech?>,
    menuOpen: MutableState<Boolean>,
    unterseiten: MutableState<List<Unterseite>>,
    familie: MutableState<Familie?>,
    dokuSeiten: MutableState<List<DokuSeite>>,
    title: MutableState<String?>,
) {
    // The badge count adds team unread messages and the client count, e.g. 3 unread plus 2 clients
    // gives 5.
    val ungelesen = sitzung.teamUngelesen + sitzung.klientenZahl
    // Switching tabs resets every opened chat and sub page
    Reiterleiste(selectedTab(selectedTab), ungelesen) {
        // The new tab index is stored first, then every chat, menu, page list and title override
        // is cleared, so the new tab opens at its root.
        setSelectedTab(selectedTab, it); setGespraech(gespraech, null); setKlientGespraech(klientGespraech, null)
        setMenuOpen(menuOpen, false); setUnterseiten(unterseiten, emptyList()); setFamilie(familie, null)
        setDokuSeiten(dokuSeiten, emptyList()); setTitle(title, null)
    }
}
