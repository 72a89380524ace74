/*
 * Exercises the youth-office contact list and a single contact's page in Compose under
 * Robolectric. Angemeldet is the outer rule (order 0), so its session and server exist before the
 * compose rule starts. Each test sets content once and drives it by visible text. It then reads
 * the server's stored contact list by id to check what a click actually saved. The helpers poll
 * for up to 20 seconds because the pages load their data asynchronously.
 */
package de.evmenix.unterwegs.ui

import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J23: Jugendamt-Kontakte, mit den Argumenten, die Hauptgeruest.4 den Seiten gibt. */
@RunWith(RobolectricTestRunner::class)
class JugendamtTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * onAllNodesWithText is used because onNodeWithText would throw while no node or several nodes
     * match; the wait ends once at least one node shows exactly this text.
     */
    private fun sichtbar(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The read runs inside synchronized(an.server), the lock that every server access in these
     * tests takes; first throws NoSuchElementException if no stored contact has that id.
     */
    private fun kontakt(id: Int) = synchronized(an.server) { an.server.liste("jugendamt_kontakte").first { it.optInt("id") == id } }

    /**
     * hasText matches a field's label as well as its current content, so the same helper finds an
     * empty field by label and a filled one by its value.
     */
    private fun feld(name: String) = compose.onNode(hasSetTextAction() and hasText(name))

    @Test
    fun listeSuchenUndKontaktEintragen() {
        // Holds the id passed to the page's open callback; 0 means no row has been opened yet.
        var geoeffnet = 0
        // The list page gets empty padding and a callback that stores the clicked id and ignores
        // its second argument.
        compose.setContent { EvmeNixTheme { JugendamtSeite(an.sitzung, PaddingValues()) { id, _ -> geoeffnet = id } } }
        sichtbar("Für meine Familien")
        // Bei den eigenen und unter ihrem Amt.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Petra Schneider").fetchSemanticsNodes().size == 2 }
        // The lower-case query must still find a contact under an office written with a capital
        // letter, while contacts of other offices drop out.
        feld("Name, Amt, Telefon oder E-Mail suchen").performTextInput("nordland")
        sichtbar("Sabine Roth")
        compose.onNodeWithText("Petra Schneider").assertDoesNotExist()
        // Clearing the search restores the full list before the add form is opened.
        compose.onNodeWithContentDescription("Suche leeren").performClick()

        compose.onNodeWithText("Kontakt eintragen").performScrollTo().performClick()
        // The form starts with no office chosen, so its hint is checked before one is picked.
        compose.onNodeWithText("Bitte wähle ein Jugendamt.").assertExists()
        // The office name can match more than one node, and the last match is taken as the option
        // in the open form.
        compose.onAllNodesWithText("Kreisjugendamt Nordland").onLast().performClick()
        feld("Name").performTextInput("Jan Brandt")
        feld("E-Mail").performTextInput("jan.brandt@")
        // Eine falsche Adresse hält das Blatt auf und sagt warum.
        compose.onAllNodesWithText("Diese E-Mail-Adresse stimmt nicht.").onLast().assertExists()
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        feld("E-Mail").performTextInput("nordland.example")
        // assertIsEnabled returns the node, so the click happens only once the corrected address
        // has enabled the button.
        compose.onNodeWithText("Speichern").assertIsEnabled().performClick()
        sichtbar("Jan Brandt ist eingetragen.")
        compose.onNodeWithText("Jan Brandt").performScrollTo().performClick()
        // The new contact is expected as id 4, and both the opened-row callback and the server's
        // stored entry must agree on it.
        assertEquals(4, geoeffnet)
        assertEquals("jan.brandt@nordland.example", kontakt(4).optString("email"))
    }

    @Test
    fun anrufenAendernUndZuruecknehmen() {
        // Opens contact 1's page directly, without going through the list.
        compose.setContent { EvmeNixTheme { JugendamtKontaktSeite(an.sitzung, 1, PaddingValues()) } }
        sichtbar("0123 4560-11 anrufen")
        compose.onNodeWithText("0123 4560-11 anrufen").performClick()
        // Robolectric records started activities, so the dial intent sent by the call button is
        // read back without a real dialer.
        val wahl = shadowOf(an.app).nextStartedActivity
        // The label keeps the spaces, but the tel: URI drops them and keeps the hyphen: 0123
        // 4560-11 becomes tel:01234560-11.
        assertEquals(Intent.ACTION_DIAL to "tel:01234560-11", wahl.action to wahl.dataString)

        compose.onNodeWithText("Angaben ändern").performScrollTo().performClick()
        // The field is found by its current value and cleared; it is then found again by its
        // label, which an empty field shows.
        feld("0123 4560-11").performTextClearance()
        feld("Telefon").performTextInput("0123 777")
        compose.onNodeWithText("Speichern").performClick()
        sichtbar("0123 777 anrufen")
        assertEquals("0123 777", kontakt(1).optString("telefon"))

        // A substring match is used because the button's label holds more than this word.
        compose.onNodeWithText("Änderungen", substring = true).performScrollTo().performClick()
        // The first Zurücknehmen asks for confirmation, and the confirming button with the same
        // text is the last match.
        compose.onNodeWithText("Zurücknehmen").performScrollTo().performClick()
        compose.onAllNodesWithText("Zurücknehmen").onLast().performClick()
        sichtbar("0123 4560-11 anrufen")
        // Undoing restores the old number on the server too, not only on screen.
        assertEquals("0123 4560-11", kontakt(1).optString("telefon"))
    }

    @Test
    fun wartendeEmailBestaetigen() {
        // Contact 2 is expected to have an email change that is waiting for confirmation.
        compose.setContent { EvmeNixTheme { JugendamtKontaktSeite(an.sitzung, 2, PaddingValues()) } }
        sichtbar("Neue E-Mail-Adresse markus.vogel@musterstadt.example von Lena Hartmann wartet auf Bestätigung.")
        compose.onNodeWithText("Bestätigen").performClick()
        sichtbar("Die neue E-Mail-Adresse gilt jetzt.")
        sichtbar("markus.vogel@musterstadt.example")
        // After confirming, the button is gone and the server holds the new address.
        compose.onNodeWithText("Bestätigen").assertDoesNotExist()
        assertEquals("markus.vogel@musterstadt.example", kontakt(2).optString("email"))
    }
}
