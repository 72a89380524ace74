/*
 * Tests the team messages tab, a conversation page and the new-message page, joined by one content
 * block that switches on two state fields. offen opens a conversation, neu opens the new-message
 * page, and otherwise the tab shows. The pages' callbacks write those fields, and tests set offen
 * to null to go back to the tab, which then reloads. A second class signs in with the LENA
 * constant and checks that a colleague can be addressed personally or as team lead.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.Teamliste
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12 through the messages tab and its pages, joined as the router in Hauptgeruest.4.kt joins them. */
@RunWith(RobolectricTestRunner::class)
class NachrichtenTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    private var offen by mutableStateOf<Gespraech?>(null)
    private var neu by mutableStateOf<Teamliste?>(null)

    /** The router's branches: open conversation, new message, else the tab (team: 1). */
    private fun seiten() = compose.setContent {
        EvmeNixTheme {
            var tab by mutableIntStateOf(1)
            // Copying the state into locals lets the when smart-cast them.
            val g = offen
            val liste = neu
            when {
                // offen is tested first, so an open conversation wins over a pending new-message
                // list.
                g != null -> GespraechSeite(an.sitzung, g, PaddingValues())
                // Picking a recipient opens the conversation and clears neu together, so resetting
                // offen later leads back to the tab, not the new-message page.
                liste != null -> NeueNachrichtSeite(an.sitzung, liste, PaddingValues()) { offen = it; neu = null }
                else -> NachrichtenReiter(an.sitzung, PaddingValues(), tab, { tab = it }, { neu = it }, {}, { offen = it })
            }
        }
    }

    /**
     * Waits for an exact count of exact-text nodes, not just for any match: anzahl 2 covers a name
     * shown once as a conversation and once as a contact.
     */
    private fun warten(text: String, anzahl: Int = 1) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == anzahl }

    private fun senden(text: String) {
        // onNode needs exactly one text field on the page, and it throws otherwise.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Senden").performClick()
    }

    @Test
    fun gespraechOeffnenLesenUndSenden() {
        seiten()
        warten("Lena Hartmann", 2) // conversation and contact
        compose.onNodeWithContentDescription("1 ungelesen").assertExists()
        compose.onAllNodesWithText("Lena Hartmann")[0].performClick()
        warten("Danke! Ruf mich morgen früh bitte kurz an.")
        senden("Bin ab neun erreichbar.")
        // Shown once: in the list, no longer in the cleared field.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Bin ab neun erreichbar.") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        // Clearing offen returns to the tab, which must show the sent text as the conversation's
        // last message and no unread badge.
        offen = null
        warten("Bin ab neun erreichbar.") // the list's last message
        compose.onNodeWithContentDescription("1 ungelesen").assertDoesNotExist()
        // The read state must reach the session as well, leaving teamUngelesen at 0.
        assertEquals(0, an.sitzung.teamUngelesen)
    }

    @Test
    fun neueNachrichtAnKolleginBeginntGespraech() {
        seiten()
        warten("Mira Yilmaz")
        compose.onNodeWithContentDescription("Nachricht schreiben").performClick()
        warten("Alle im Team")
        compose.onNodeWithText("Mira Yilmaz").performClick()
        // The colleague's conversation is expected under the key d-2-3 before any message exists.
        assertEquals("d-2-3", offen?.schluessel)
        warten("Noch keine Nachrichten. Schreib die erste.")
        senden("Hallo Mira, gute Besserung!")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Hallo Mira, gute Besserung!") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        offen = null
        warten("Hallo Mira, gute Besserung!")
        // After the first message the colleague is listed twice, as a contact and as a
        // conversation.
        warten("Mira Yilmaz", 2) // now also a conversation
    }

    @Test
    fun leereNachrichtUndOhneNetz() {
        // Opens an existing conversation directly, with blank and zero values in the fields other
        // than key and name.
        offen = Gespraech("d-1-2", "Lena Hartmann", "", null, 0)
        seiten()
        warten("Danke! Ruf mich morgen früh bitte kurz an.")
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Three spaces count as empty, so Senden stays disabled.
        compose.onNodeWithText("Senden").assertIsNotEnabled()
        // With the server stopped, the next send fails as having no network.
        an.server.stop()
        senden("Bis gleich")
        warten("Nicht gesendet – kein Netz. Bitte versuche es später noch einmal.")
        // The draft stays for another try.
        compose.onNode(hasSetTextAction() and hasText("   Bis gleich")).assertExists()
        offen = null
        // Back on the tab, loading the list fails too and shows its own no-network message.
        warten("Kein Netz. Bitte später noch einmal versuchen.")
    }
}

/** The lead writes personally or as team lead: the recipient and title follow the choice. */
@RunWith(RobolectricTestRunner::class)
class NeueNachrichtLeitungTest {
    @get:Rule(order = 0) val an = Angemeldet(Angemeldet.LENA)
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun persoenlichOderAlsTeamleitung() {
        val geoeffnet = mutableListOf<Gespraech>()
        // Each opened conversation is appended, so the list keeps both choices in order.
        compose.setContent { EvmeNixTheme { NeueNachrichtSeite(an.sitzung, null, PaddingValues()) { geoeffnet += it } } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Jonas Berger").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Jonas Berger").performClick()
        // After switching to team lead, the same name opens a different conversation.
        compose.onNodeWithText("Als Teamleitung").performClick()
        compose.onNodeWithText("Jonas Berger").performClick()
        // The personal choice gives d-1-2 with its last message, and the team-lead choice gives
        // l-2 with an empty last message.
        assertEquals(listOf("d-1-2" to "Danke! Ruf mich morgen früh bitte kurz an.", "l-2" to ""), geoeffnet.map { it.schluessel to it.letzte })
        assertEquals("Teamleitung · Jonas Berger", geoeffnet[1].name)
    }
}
