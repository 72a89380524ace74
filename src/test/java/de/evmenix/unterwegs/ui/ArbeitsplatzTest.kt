/*
 * Drives the task, cover and absence pages with Compose UI tests under Robolectric, against the
 * local server and logged-in session of the Angemeldet rule. Angemeldet is the outer rule (order
 * 0), so its server and session are set up before the compose rule and stay up while content is
 * shown. Each test shows a page through zeige, waits with warte for text to appear, clicks or
 * types as a user would, and then reads the server's lists through stand to confirm the change was
 * stored. Tests that span two pages switch between them with a mutableStateOf value set from the
 * page's callback, as a router would.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.stubs.Traegerserver
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Menu pages against the stand-in, called as the router calls them: tasks (J16), cover (J17), absences (J18). */
@RunWith(RobolectricTestRunner::class)
class ArbeitsplatzTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Empty padding is passed where the pages take the scaffold's inner padding, so nothing is
     * offset in the test.
     */
    private val innen = PaddingValues()

    private fun zeige(inhalt: @Composable () -> Unit) = compose.setContent { EvmeNixTheme { inhalt() } }

    /**
     * Polls for up to 20 seconds until at least one node shows the text, or contains it when
     * substring is true; a page's text appears only once the server has answered, so an assert
     * straight after a click could still see the old screen.
     */
    private fun warte(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Holds the server object's monitor while the block runs, so code that locks the same object
     * cannot change the lists mid-read.
     */
    private fun <T> stand(block: Traegerserver.() -> T): T = synchronized(an.server) { an.server.block() }

    /**
     * Picks the task by numeric id from the server's current list; first throws
     * NoSuchElementException when the id is absent, which fails the test.
     */
    private fun aufgabe(id: Int): JSONObject = stand { liste("aufgaben").first { it.optInt("id") == id } }

    /**
     * Reads vertreten_von of the appointment with the given string id; optInt gives 0 when the
     * field is missing, which the tests read as no one covering.
     */
    private fun vertreter(termin: String): Int = stand { liste("termine").first { it.optString("id") == termin }.optInt("vertreten_von") }

    @Test
    fun aufgabeAbhakenBleibtErledigtUndRueckgaengigOeffnetSie() {
        zeige { AufgabenSeite(an.sitzung, innen) {} }
        warte("Hilfeplan Albrecht vorbereiten")
        compose.onNodeWithContentDescription("Erledigt: Hilfeplan Albrecht vorbereiten").performClick()
        warte("Aufgabe erledigt.")
        compose.onNodeWithText("Hilfeplan Albrecht vorbereiten").assertDoesNotExist()
        assertEquals("erledigt", aufgabe(1).optString("stand"))

        // Scrolls first, since the undo button may lie outside the visible part of the scrolling
        // page.
        compose.onNodeWithText("Rückgängig").performScrollTo().performClick()
        warte("Aufgabe ist wieder offen.")
        compose.onNodeWithText("Hilfeplan Albrecht vorbereiten").assertExists()
        assertEquals("offen", aufgabe(1).optString("stand"))
    }

    @Test
    fun rueckmeldungStehtImVerlaufUndErledigtFuehrtZurueck() {
        // The detail page's done callback sets fertig, so waiting on it shows that marking the
        // task done leaves the page.
        var fertig = false
        zeige { AufgabeSeite(an.sitzung, 2, innen) { fertig = true } }
        warte("Schulbescheinigung Emre anfordern")
        compose.onNodeWithText("Rückmeldung").performTextInput("Schule schickt sie Montag")
        compose.onNodeWithText("Rückmeldung speichern").performScrollTo().performClick()
        warte("Rückmeldung gespeichert.")
        compose.onNodeWithText("Verlauf").assertExists()
        compose.onNodeWithText("Schule schickt sie Montag").assertExists()

        compose.onNodeWithText("Erledigt").performScrollTo().performClick()
        compose.waitUntil(20_000) { fertig }
        assertEquals("erledigt", aufgabe(2).optString("stand"))
    }

    @Test
    fun notizWirdAufgabe() {
        // The note form's callback sets notiz to false, and the recomposition swaps in the task
        // list, where the new task must then appear.
        var notiz by mutableStateOf(true)
        zeige { if (notiz) NotizSeite(an.sitzung, innen) { notiz = false } else AufgabenSeite(an.sitzung, innen) {} }
        compose.onNodeWithText("Betreff").performTextInput("Elternabend vorbereiten")
        compose.onNodeWithText("Notiz").performTextInput("Raum buchen")
        compose.onNodeWithText("Speichern").performScrollTo().performClick()
        compose.waitUntil(20_000) { !notiz }
        warte("Elternabend vorbereiten")
        // The note's body is stored as the text field of the task whose titel is the subject.
        assertEquals("Raum buchen", stand { liste("aufgaben").first { it.optString("titel") == "Elternabend vorbereiten" }.optString("text") })
    }

    @Test
    fun anfrageZusagenNimmtSieAusDenListen() {
        zeige { VertretungSeite(an.sitzung, innen) }
        warte("Anfragen an dich")
        // Accepting takes two steps, the button and then the confirmation, so both are clicked in
        // order.
        compose.onNodeWithText("Einspringen").performScrollTo().performClick()
        compose.onNodeWithText("Ja, einspringen").performClick()
        warte("Danke! Du vertrittst Mira Yilmaz.")
        compose.onNodeWithText("Anfragen an dich").assertDoesNotExist()
        // Der angefragte Termin war auch eine Lücke; übrig bleibt die von 10 bis 12 Uhr.
        compose.onAllNodesWithText("14:00–16:00", substring = true).assertCountEquals(0)
        compose.onAllNodesWithText("10:00–12:00", substring = true).assertCountEquals(1)
        // After accepting, appointment 203 holds 2 in vertreten_von.
        assertEquals(2, vertreter("203"))
    }

    @Test
    fun lueckeUebernehmenZurueckgebenUndWiederUebernehmen() {
        // Null shows the cover list; the list's callback sets the chosen gap, which swaps in the
        // gap page, and resetting it to null later returns to the list.
        var luecke by mutableStateOf<Unterseite.Luecke?>(null)
        zeige {
            // Copied to a local val because a delegated var cannot be smart-cast to non-null.
            val l = luecke
            if (l == null) VertretungSeite(an.sitzung, innen) { luecke = it } else LueckeSeite(an.sitzung, l, innen)
        }
        warte("Offene Lücken")
        // Matches the node that carries both the time range and the title, since the time alone
        // could match more than one entry.
        compose.onNode(hasText("14:00–16:00", substring = true) and hasText("Begleiteter Umgang", substring = true))
            .performClick()
        warte("Dein Tag")
        compose.onNodeWithText("Davor: 09:00–10:00, Hausbesuch Familie Wolf").assertExists()

        compose.onNodeWithText("Einspringen").performScrollTo().performClick()
        compose.onNodeWithText("Ja, einspringen").performClick()
        warte("Doch nicht übernehmen")
        assertEquals(2, vertreter("203"))

        compose.onNodeWithText("Doch nicht übernehmen").performScrollTo().performClick()
        compose.onNodeWithText("Ja, zurückgeben").performClick()
        warte("Zurückgegeben", substring = true)
        // The accept button must be enabled, not merely present, before the next click.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Einspringen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Giving the gap back clears vertreten_von, which optInt reads as 0.
        assertEquals(0, vertreter("203"))

        compose.onNodeWithText("Einspringen").performScrollTo().performClick()
        compose.onNodeWithText("Ja, einspringen").performClick()
        warte("Doch nicht übernehmen")
        // Returning to the cover list: the filled gap must be gone from it.
        luecke = null
        warte("Offene Lücken")
        // Die Lücke ist gefüllt und mit ihr die Anfrage dazu erledigt.
        compose.onAllNodesWithText("14:00–16:00", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Anfragen an dich").assertDoesNotExist()
    }

    @Test
    fun lueckeZurSelbenZeitLaesstSichNichtUebernehmen() {
        // Opens the gap page directly with the arguments the list would pass.
        zeige { LueckeSeite(an.sitzung, Unterseite.Luecke("umg", 201, "Mira Yilmaz"), innen) }
        // The user already has an appointment at that time, so the page names the clash and the
        // accept button stays disabled.
        warte("Du hast zur selben Zeit: Hausbesuch Familie Albrecht, 09:00–10:30")
        compose.onNodeWithText("Einspringen").assertIsNotEnabled()
    }

    @Test
    fun krankMeldenUndWiederGesund() {
        // Starts on the absence overview; its callback opens the form, and the form's callback
        // returns to the overview.
        var melden by mutableStateOf(false)
        zeige {
            if (melden) AbwesenheitEintragenSeite(an.sitzung, innen) { melden = false }
            else AbwesenheitSeite(an.sitzung, innen) { melden = true }
        }
        warte("Deine Anträge")
        compose.onNodeWithText("Abwesenheit melden").performClick()
        // Krank ist vorgewählt, „Von" ist heute, „Bis" bleibt offen.
        compose.onNodeWithText("Krankmeldung senden").performScrollTo().performClick()
        compose.waitUntil(20_000) { !melden }
        warte("Krankheit")
        // The server now holds a sickness entry with fk 2.
        assertTrue(stand { liste("abwesenheiten").any { it.optInt("fk") == 2 && it.optString("grund") == "krankheit" } })

        compose.onNodeWithText("Wieder gesund").performScrollTo().performClick()
        // The second match is the confirm button inside the dialog; a plain text match would find
        // both nodes.
        compose.onNode(hasText("Wieder gesund") and hasAnyAncestor(isDialog())).performClick()
        warte("Schön, dass du wieder gesund bist.")
        compose.onNodeWithText("Krankheit").assertDoesNotExist()
        assertTrue(stand { liste("abwesenheiten").none { it.optInt("fk") == 2 && it.optString("grund") == "krankheit" } })
    }

    @Test
    fun antragMitBisVorVonWirdAbgelehntDannEingereicht() {
        // Starts on the form, with the same switching as in the sickness test.
        var melden by mutableStateOf(true)
        zeige {
            if (melden) AbwesenheitEintragenSeite(an.sitzung, innen) { melden = false }
            else AbwesenheitSeite(an.sitzung, innen) { melden = true }
        }
        // Dates are taken relative to today, so the test holds on whatever day it runs.
        val heute = LocalDate.now()
        compose.onNodeWithText("Fortbildung").performClick()
        // The Von field is prefilled, so it is cleared before typing.
        compose.onNodeWithText("Von (JJJJ-MM-TT)").performTextClearance()
        compose.onNodeWithText("Von (JJJJ-MM-TT)").performTextInput(heute.plusDays(10).toString())
        // Bis one day before Von, which the page must reject.
        compose.onNodeWithText("Bis (JJJJ-MM-TT)").performTextInput(heute.plusDays(9).toString())
        compose.onNodeWithText("Grund (freiwillig)").performTextInput("Fachtag Kinderschutz")
        compose.onNodeWithText("Antrag senden").performScrollTo().performClick()
        warte("„Bis“ liegt vor „Von“.")
        // The form stayed open because its callback did not fire.
        assertTrue(melden)

        compose.onNodeWithText("Bis (JJJJ-MM-TT)").performTextClearance()
        // Bis one day after Von passes the check.
        compose.onNodeWithText("Bis (JJJJ-MM-TT)").performTextInput(heute.plusDays(11).toString())
        compose.onNodeWithText("Antrag senden").performScrollTo().performClick()
        compose.waitUntil(20_000) { !melden }
        warte("Fortbildung")
        val antrag = stand { liste("antraege").first { it.optString("grund") == "fortbildung" } }
        // The new request is stored as offen, the free text goes into begruendung, and grund holds
        // the chosen type.
        assertEquals(listOf("offen", "Fachtag Kinderschutz"), listOf(antrag.optString("stand"), antrag.optString("begruendung")))
    }
}
