/*
 * Exercises the Handgeld page through a Compose test rule on Robolectric, signed in by the
 * Angemeldet rule whose server (an.server) holds the bookings the page shows. Each test renders
 * the page with seite, which waits for the booking list to load, then clicks through it and reads
 * the server's lists to check what arrived. Receipts are chosen by answering the page's
 * document-picker launch with a local file, so no real picker runs. The offline test stops and
 * restarts the server and then runs the Belege.Senden worker itself to empty the queue.
 */
package de.evmenix.unterwegs.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Belege
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J21 through HandgeldSeite as the router calls it: receipts, cash payments, taking one back, the offline queue, refusals. */
@RunWith(RobolectricTestRunner::class)
class HandgeldTest {
    /**
     * Rule order 0 is outermost, so the signed-in session and its server exist before the compose
     * rule (order 1) starts the activity.
     */
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Every test calls this first; seeing the booking "Drogerie Mahler" proves the page has
     * fetched its data from the server.
     */
    private fun seite() {
        compose.setContent { EvmeNixTheme { HandgeldSeite(an.sitzung, PaddingValues()) } }
        warte("Drogerie Mahler")
    }

    /**
     * Scrolls the node into view before clicking, since buttons further down the page may lie off
     * screen.
     */
    private fun klick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches by substring and gives up after 20 seconds, when waitUntil fails the test with a
     * timeout.
     */
    private fun warte(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks [knopf], then hands a file in as the document the user chose. */
    private fun bonWaehlen(knopf: String) {
        klick(knopf)
        // Opens the document picker; the page starts an activity for a result rather than reading
        // a file itself.
        compose.onNodeWithText("Datei wählen").performClick()
        // Lets the click's launch go through before the shadow is asked for the started activity.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // The file starts with a PDF header and lives in the app's cache, so the page can open it
        // through a file Uri.
        val datei = File(an.app.cacheDir, "bon.pdf").apply { writeBytes("%PDF-1.4 Kassenbon".toByteArray()) }
        // Answers the very intent the page launched with RESULT_OK and the file's Uri, as a picker
        // would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
    }

    /**
     * Reads under the server's lock because the server mutates its lists on its own threads; first
     * throws if no booking has this id.
     */
    private fun buchung(id: String): JSONObject = synchronized(an.server) { an.server.liste("hg_buchungen").first { it.optString("id") == id } }

    private fun bar() = synchronized(an.server) { an.server.liste("hg_bar") }

    @Test
    fun bonNachreichen() {
        seite()
        bonWaehlen("Bon nachreichen")
        warte("Bon zu „Drogerie Mahler“ ist da.")
        // K1 is the booking that lacked a receipt; the server flag and the vanished "Bon fehlt"
        // marker must agree.
        assertTrue(buchung("K1").optBoolean("bon"))
        compose.onNodeWithText("Bon fehlt").assertDoesNotExist()
    }

    @Test
    fun barzahlungMitBonAusDerAbhebungUndZuruecknehmen() {
        seite()
        compose.onNodeWithText("noch 50 € offen", substring = true).assertExists()
        // Several rows offer this button; the first belongs to withdrawal K2, as the server check
        // below confirms.
        compose.onAllNodesWithText("Barzahlung eintragen")[0].performScrollTo().performClick()
        compose.onNodeWithText("Betrag (€)").performScrollTo().performTextInput("12,50")
        compose.onNodeWithText("Wofür?").performScrollTo().performTextInput("Schulsachen")
        bonWaehlen("Kassenbon anhängen")
        warte("Kassenbon ist dran")
        klick("Eintragen")
        warte("Barzahlung B-0001 ist samt Kassenbon eingetragen.")
        // 50 € open minus 12,50 € leaves 37,5 €, shown with a decimal comma and no trailing zero.
        compose.onAllNodesWithText("noch 37,5 € offen", substring = true).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        val b = bar().single()
        assertEquals("K2", b.optString("abhebung"))
        assertTrue(b.optBoolean("bon"))

        // Taking back needs a reason and a confirmation; the dialog's own "Zurücknehmen" is told
        // apart from the row's by its dialog ancestor.
        klick("Zurücknehmen")
        compose.onNodeWithText("Falsch eingetragen").performClick()
        compose.onNode(hasText("Zurücknehmen") and hasAnyAncestor(isDialog())).performClick()
        warte("Zurückgenommen: Falsch eingetragen")
        compose.onNodeWithText("noch 50 € offen", substring = true).assertExists()
        // The payment stays on the server, marked as taken back, and the open amount returns to 50
        // €.
        assertTrue(bar().single().optBoolean("zurueck"))
    }

    @Test
    fun ohneNetzWartetDerBonUndDerWorkerSchicktIhnSpaeter() {
        seite()
        val port = an.adresse.substringAfter(':').toInt()
        an.server.stop()
        bonWaehlen("Bon nachreichen")
        // With the server down the receipt is queued locally and the page reports it waiting.
        warte("Der Beleg wird gesendet, sobald wieder Netz da ist.")
        warte("Ein Beleg wartet auf Netz.")
        assertEquals(1, Belege.wartend(an.app))

        an.server.start(port)
        // Runs the queued-receipt worker directly instead of waiting for WorkManager to schedule
        // it.
        val ergebnis = runBlocking { TestListenableWorkerBuilder<Belege.Senden>(an.app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), ergebnis)
        assertEquals(0, Belege.wartend(an.app))
        assertTrue(buchung("K1").optBoolean("bon"))
    }

    @Test
    fun fehlendesWofuerPrueftDasBlattZuVielLehntDerServerAb() {
        seite()
        compose.onAllNodesWithText("Barzahlung eintragen")[0].performScrollTo().performClick()
        compose.onNodeWithText("Betrag (€)").performScrollTo().performTextInput("60")
        // With no purpose given, the sheet refuses before anything is sent.
        klick("Eintragen")
        compose.onNodeWithText("Bitte gib an, wofür das Geld war.").assertExists()

        compose.onNodeWithText("Wofür?").performScrollTo().performTextInput("Ausflug")
        klick("Eintragen")
        // 60 € exceeds the 50 € still open, so the server refuses and no cash payment is stored.
        warte("Aus dieser Abhebung sind nur noch 50 € offen.")
        assertTrue(bar().isEmpty())
    }
}
