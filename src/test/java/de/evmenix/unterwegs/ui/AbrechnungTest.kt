/*
 * Drives the two billing pages in Compose under a session signed in to the local Traegerserver,
 * and checks both the texts on screen and the records the server stores. The first class, signed
 * in with Angemeldet's default account, opens last month from the hours page, confirms it and
 * sends a follow-up question to a family. The second, signed in as LENA, opens record 13 of
 * another worker and can approve it only with a reason in a whole sentence. In both classes the
 * session rule runs before the Compose rule, so the pages find a signed-in Sitzung.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J19: Stunden- und Monatsabrechnung, wie der Router sie verbindet. */
@RunWith(RobolectricTestRunner::class)
class AbrechnungTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * The label the hours page shows for last month: the German stand-alone month name, a space
     * and the year.
     */
    private val voriger = YearMonth.now().minusMonths(1).let { it.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.GERMANY) + " " + it.year }

    /**
     * Reads the server's stored record by id under the server object's lock, the same lock the
     * other tests take around server state; first throws if no record has that id.
     */
    private fun monat(id: Int): JSONObject = synchronized(an.server) {
        an.server.liste("monatsabrechnungen").first { it.optInt("id") == id }
    }

    /**
     * Waits up to 20 seconds rather than asserting at once, since the texts appear only once the
     * page has its data.
     */
    private fun sichtbar(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun monatAusDerStundenabrechnungBestaetigenUndNachfragen() {
        // Wie Hauptgeruest.4: ein Monat der Stundenabrechnung öffnet die Monatsabrechnung.
        var offen by mutableStateOf<Pair<Int, Fachkraft?>?>(null)
        compose.setContent {
            EvmeNixTheme {
                val o = offen
                if (o == null) StundenabrechnungSeite(an.sitzung, PaddingValues()) { id, f -> offen = id to f }
                else MonatsabrechnungSeite(an.sitzung, PaddingValues(), o.first, o.second)
            }
        }
        sichtbar(voriger)
        compose.onNodeWithText(voriger).performScrollTo().performClick()
        // For this account the callback reports record 12 and a null Fachkraft.
        assertEquals(12 to null, offen)

        sichtbar("wartet auf deine Bestätigung")
        compose.onNodeWithText("Bestätigen").performClick()
        // After the first tap two nodes carry "Bestätigen"; the last one is tapped to confirm.
        compose.onAllNodesWithText("Bestätigen").onLast().performClick()
        sichtbar("bestätigt")
        // The server stores the state as "bestaetigt", without the umlaut the page shows.
        assertEquals("bestaetigt", monat(12).optString("stand"))

        // Nach dem Bestätigen geht eine Änderung nur noch über eine Rückfrage zu einer Familie.
        compose.onNodeWithText("Familie Albrecht").performScrollTo().performClick()
        sichtbar("Zu: Familie Albrecht")
        // At this point the page has a single editable field, the question's text.
        compose.onNode(hasSetTextAction()).performTextInput("Am 3. fehlt ein Termin.")
        compose.onNodeWithText("Rückfrage senden").performClick()
        sichtbar("Rückfrage offen")
        // The stored text is checked only by its ending, so whatever the page puts before the
        // typed words does not matter.
        assertTrue(monat(12).getJSONArray("rueckfragen").getJSONObject(0).optString("text").endsWith("Am 3. fehlt ein Termin."))
    }
}

/** J19, die Leitung: eine fremde Monatsabrechnung freigeben, mit der Fachkraft aus dem Router. */
@RunWith(RobolectricTestRunner::class)
class AbrechnungLeitungTest {
    @get:Rule(order = 0) val an = Angemeldet(Angemeldet.LENA)
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun freigebenNurMitBegruendungInEinemSatz() {
        // Opens the monthly page directly with id 13 and a Fachkraft, as the router does for
        // another worker's month.
        compose.setContent { EvmeNixTheme { MonatsabrechnungSeite(an.sitzung, PaddingValues(), 13, Fachkraft(3, "Mira Yilmaz")) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Abrechnung von Mira Yilmaz freigeben").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Abrechnung von Mira Yilmaz freigeben").performClick()
        val grund = compose.onNode(hasSetTextAction())
        grund.performTextInput("passt")
        // "passt" alone is not a whole sentence: the hint appears and the button stays disabled.
        compose.onNodeWithText("Bitte begründe die Freigabe in einem ganzen Satz.").assertExists()
        compose.onNodeWithText("Freigeben").assertIsNotEnabled()
        // performTextInput adds to the same field, which then holds the full sentence and enables
        // the button.
        grund.performTextInput(", Mira ist bis Monatsende im Urlaub.")
        compose.onNodeWithText("Freigeben").assertIsEnabled().performClick()
        // Waits first for the server's record and only then for the page, so the approval is known
        // to have reached the server.
        compose.waitUntil(20_000) { synchronized(an.server) { an.server.liste("monatsabrechnungen").first { it.optInt("id") == 13 }.optString("stand") == "bestaetigt" } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("bestätigt").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Freigegeben von Lena Hartmann: passt, Mira ist bis Monatsende im Urlaub.", substring = true).assertExists()
    }
}
