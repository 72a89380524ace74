/*
 * Starts MainActivity through Robolectric's ActivityController with the Angemeldet rule's
 * signed-in session, and inspects whatever Compose content the activity sets through an empty
 * compose rule. The helpers build on one another: da checks at once for a text or content
 * description, sehen waits for it, seite additionally waits until the side menu is closed, menue
 * opens the menu and clicks one entry, and zurueck presses Back through the activity's dispatcher.
 * Tests cover the start sequence, tabs and menu pages, what Back closes, drafts, pages chosen by
 * intent extras, and app links. A test that starts the activity a second time destroys the first
 * one before doing so.
 */
package de.evmenix.unterwegs.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** J1 (start) and J7 (main frame: tabs, side menu, Back, the extra `seite`), and the app's links, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class HauptgeruestTest {
    /**
     * An empty rule starts no activity itself; it finds the compositions of activities the test
     * starts later.
     */
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Set anew by each starten; tests that start again first destroy the previous controller.
     */
    private lateinit var akt: ActivityController<MainActivity>

    private fun starten(intent: Intent = Intent()) {
        // setClass keeps the given intent's action, data and extras but always targets
        // MainActivity; setup() runs create, start and resume.
        akt = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(an.app, MainActivity::class.java)).setup()
    }

    private fun link(uri: String) = starten(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    /**
     * Checks once without waiting, so it suits negative checks after the UI has settled.
     */
    private fun da(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    private fun sehen(text: String) = compose.waitUntil(20_000) { da(text) }

    /** A page is open: [inhalt] shows and the menu is closed. */
    private fun seite(inhalt: String) = compose.waitUntil(20_000) { da(inhalt) && !da("Menü schließen") }

    /**
     * The main frame is recognised by its tab tagged "Arbeitsplatz".
     */
    private fun hauptgeruest() = compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("Arbeitsplatz")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requires a click action, so plain labels with the same text are skipped; onNode fails if
     * more than one node matches.
     */
    private fun tippen(text: String) = compose.onNode((hasText(text) or hasContentDescription(text)) and hasClickAction()).performClick()

    /**
     * "Menü schließen" is only present while the menu is open, so waiting for it proves the menu
     * opened.
     */
    private fun menue(eintrag: String) {
        tippen("Menü öffnen")
        sehen("Menü schließen")
        // Entries are matched by a substring of their description because the descriptions also
        // carry counts, as in "Aufgaben, eine Aufgabe ist fällig".
        compose.onNode(hasContentDescription(eintrag, substring = true) and hasClickAction()).performScrollTo().performClick()
    }

    private fun zurueck() {
        // Goes through the dispatcher as the system Back would, then waits so the recomposition
        // has finished before the caller checks.
        akt.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun j1StartbildDannAnmeldeseiteAngemeldetDasHauptgeruest() {
        // Signed out, the app starts at the login page.
        an.sitzung.neuAnmelden()
        // With the clock held, the first frame still shows the start image ("Wegbild") before it
        // gives way.
        compose.mainClock.autoAdvance = false
        starten()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithContentDescription("Wegbild").assertExists()
        compose.mainClock.autoAdvance = true
        sehen("Adresse des Trägers")
        assertEquals(false, da("Wegbild"))
        // The first activity is torn down before the signed-in one is started.
        akt.pause().stop().destroy()

        // Signing in through the session directly lets the next start go straight into the main
        // frame.
        runBlocking { an.sitzung.anmelden(an.adresse, Angemeldet.JONAS, Angemeldet.PASSWORT.getValue(Angemeldet.JONAS)) }
        starten()
        hauptgeruest()
        listOf("Nachrichten", "Dokumentation", "Klienten", "Menü öffnen").forEach { assertEquals(it, true, da(it)) }
    }

    @Test
    fun j7ReiterUndMenueeintraegeOeffnenIhreSeiten() {
        starten()
        // The menu's rows carry the stand-in's counts (GET kacheln).
        tippen("Menü öffnen")
        listOf(
            "Aufgaben, eine Aufgabe ist fällig", "Vertretungen, eine Anfrage offen",
            "bitte prüfen und bestätigen", "Fahrtkosten, ein Termin ohne Fahrt",
        ).forEach(::sehen)
        tippen("Menü schließen")
        // Tabs are reached by test tag; each tab is checked against a text only its page shows.
        compose.onNodeWithTag("Arbeitsplatz").performClick()
        sehen("Mein Arbeitsplatz")
        compose.onNodeWithTag("Klienten").performClick()
        sehen("Familie Albrecht")
        compose.onNodeWithTag("Nachrichten").performClick()
        sehen("Team")
        compose.onNodeWithTag("Dokumentation").performClick()
        sehen("Dokumentation fehlt")
        // Each pair is a menu entry and a text that proves its page opened.
        listOf(
            "Aufgaben" to "Schulbescheinigung Emre anfordern", "Vertretungen" to "Vertretung für Mira Yilmaz",
            "Monatsabrechnung" to "wartet auf deine Bestätigung", "Abwesenheiten" to "Leitung: Lena Hartmann",
            "Stundenabrechnung" to "Fachleistungsstunden bisher", "Fahrtkosten" to "Termine ohne Fahrt", "Handgeld" to "Familie Albrecht",
            "Wo ist wer?" to "Lena Hartmann ·", "Jugendamt" to "Petra Schneider",
        ).forEach { (eintrag, inhalt) ->
            menue(eintrag)
            // Also requires the menu to be closed, so opening an entry must close the menu.
            seite(inhalt)
        }
        menue("Einstellungen")
        sehen("Google Kalender")
        // Location sharing is opened from the settings page, not from the menu.
        tippen("Standort teilen")
        seite("Meinen Standort teilen")
    }

    @Test
    fun j7ZurueckSchliesstEineEbene() {
        starten()
        menue("Einstellungen")
        sehen("Zurück zum Menü")
        // The first Back leaves settings for the still open menu; the second closes the menu.
        zurueck()
        assertEquals(false to true, da("Zurück zum Menü") to da("Menü schließen"))
        zurueck()
        seite("Dokumentation fehlt")

        menue("Aufgaben")
        sehen("Hilfeplan Albrecht vorbereiten")
        tippen("Hilfeplan Albrecht vorbereiten")
        sehen("Rückmeldung speichern")
        // Back from a task's detail returns to the task list; the next Back returns to the main
        // frame.
        zurueck()
        seite("Schulbescheinigung Emre anfordern")
        assertEquals(false, da("Rückmeldung speichern"))
        zurueck()
        seite("Mein Arbeitsplatz")

        menue("Abwesenheiten")
        tippen("Abwesenheit melden")
        sehen("Krank")
        // Back closes the absence form but stays on the absence page.
        zurueck()
        sehen("Abwesenheit melden")
        assertEquals(false, da("Krank"))
    }

    /** J12, J27: a team conversation's unsent text stays as its draft, the sign-out question warns of it, sending forgets it. */
    @Test
    fun j12EntwurfBleibtBisZumSenden() {
        starten()
        compose.onNodeWithTag("Nachrichten").performClick()
        tippen("Team")
        val lena = hasText("Lena Hartmann") and hasClickAction()
        // Waits for Lena's row and clicks the first match, since more than one node may carry her
        // name.
        val gespraech = {
            compose.waitUntil(20_000) { compose.onAllNodes(lena).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(lena)[0].performClick()
        }
        gespraech()
        sehen("Danke! Ruf mich morgen früh bitte kurz an.")
        compose.onNode(hasSetTextAction()).performTextInput("Bin ab neun erreichbar.")
        // Leaving the conversation keeps the typed text, which shows again on return.
        zurueck()
        gespraech()
        sehen("Bin ab neun erreichbar.")
        zurueck()
        tippen("Menü öffnen")
        compose.onNode(hasText("Auf diesem Handy abmelden") and hasClickAction()).performScrollTo().performClick()
        sehen("Es wartet noch Ungesendetes")
        // Cancelling the warning keeps the session signed in and the draft in place.
        tippen("Abbrechen")
        tippen("Menü schließen")

        gespraech()
        tippen("Senden")
        // After sending, the session no longer holds a draft under the conversation's key.
        compose.waitUntil(20_000) { an.sitzung.entwurf("d-1-2") == null }
    }

    @Test
    fun j7ExtraSeiteOeffnetIhreSeite() {
        // EXTRA_SEITE at launch opens the absence page instead of the default tab.
        starten(Intent().putExtra(MainActivity.EXTRA_SEITE, MainActivity.SEITE_ABWESENHEIT))
        seite("Leitung: Lena Hartmann")
        // A new intent to the running activity switches it to the page its extra names.
        akt.newIntent(Intent(an.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SEITE, MainActivity.SEITE_JUGENDAMT))
        seite("Petra Schneider")
        akt.newIntent(Intent(an.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SEITE, MainActivity.SEITE_KLIENTEN))
        sehen("Team")
        // After the Klienten extra, the Jugendamt page from before is no longer shown.
        assertEquals(false, da("Jugendamt"))
    }

    @Test
    fun linksMeldenAnSchaltenFreiUndFuehrenInDieModeration() {
        // Three links, each handled from a signed-out start and each in a fresh activity.
        an.sitzung.neuAnmelden()
        link("evmenix-unterwegs://freischalten/FREI-4711-PN?adresse=${an.adresse}")
        // The link's adresse parameter is the server's address, so the login page already has it
        // filled in.
        sehen("Die Adresse ist schon eingetragen.")
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse")).performTextInput(Angemeldet.PAUL)
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput(Angemeldet.PASSWORT.getValue(Angemeldet.PAUL))
        tippen("Anmelden")
        hauptgeruest()
        // Signing in after the unlock link marks Paul as "frei" on the server.
        assertEquals("frei", synchronized(an.server) { an.server.fachkraft(4)!!.optString("status") })
        akt.pause().stop().destroy()

        an.sitzung.neuAnmelden()
        link("evmenix-unterwegs://qr/NqVwYS81VP7Hb1DX8pPd5khxE3pyIgKpaUnArl63?adresse=${an.adresse}")
        sehen("Anmeldung bestätigen")
        hauptgeruest()
        akt.pause().stop().destroy()

        an.sitzung.neuAnmelden()
        // The moderation link needs an access key, read from the server's moderation_zugaenge
        // list.
        val zugang = synchronized(an.server) { an.server.liste("moderation_zugaenge").first().optString("schluessel") }
        link("evmenix-unterwegs://moderation?adresse=${an.adresse}&t=$zugang")
        sehen("Carola Weiß")
    }
}
