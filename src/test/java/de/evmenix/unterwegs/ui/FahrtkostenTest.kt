/*
 * Tests the travel expense page: fetching the distance for an appointment and submitting it with a
 * receipt, keeping a trip on the device while the server is down and sending it later by a worker,
 * and refusals by the page and on submission. Attaching a receipt starts an activity for result,
 * so the rule is activity-backed, and quittungAnhaengen answers that request through Robolectric's
 * shadow activity with a file. seite shows the page and waits until it has loaded; fahrten reads
 * the server's trip list under its lock.
 */
package de.evmenix.unterwegs.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Fahrtpost
import de.evmenix.unterwegs.stubs.komma
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20 through FahrtkostenSeite as the router calls it: distance, a trip with a receipt, the offline queue, refusals. */
@RunWith(RobolectricTestRunner::class)
class FahrtkostenTest {
    @get:Rule(order = 0) val an = Angemeldet()
    /**
     * Activity-backed, so the test can reach compose.activity and answer the result request it
     * starts.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun seite() {
        compose.setContent { EvmeNixTheme { FahrtkostenSeite(an.sitzung, PaddingValues()) } }
        warte("Fahrt eintragen")
    }

    private fun klick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Always matches substrings, unlike the wait helpers of the other pages.
     */
    private fun warte(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Picks "Quittung anhängen", then hands a file in as the document the user chose. */
    private fun quittungAnhaengen() {
        klick("Quittung anhängen")
        compose.onNodeWithText("Datei wählen").performClick()
        // Lets the click finish launching the pick request before its intent is read.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // A small file with a PDF header in the app's cache, so a file Uri can point at it.
        val datei = File(an.app.cacheDir, "ticket.pdf").apply { writeBytes("%PDF-1.4 Quittung".toByteArray()) }
        // Returns RESULT_OK with the file's Uri to the intent just started, as if the user had
        // picked it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
    }

    private fun fahrten() = synchronized(an.server) { an.server.liste("fahrten") }

    @Test
    fun entfernungHolenUndFahrtZumTerminMitQuittungEinreichen() {
        seite()
        warte("Hausbesuch Familie Demir")
        klick("Eintragen")
        klick("Entfernung berechnen")
        warte("km einfach")
        // Takes the sentence holding the distance, to get the figure the page computed in comma
        // notation.
        val satz = compose.onNodeWithText("km einfach", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
        // Captures digits and commas after gerechnet, e.g. 12,4 from "gerechnet 12,4 km".
        val km = Regex("gerechnet ([0-9,]+) km").find(satz.joinToString())!!.groupValues[1]
        quittungAnhaengen()
        warte("Quittung 1")
        klick("Einreichen")
        warte("eingereicht")
        val fahrt = fahrten().single()
        // komma turns the stored number back into that notation, so the two strings can be
        // compared.
        assertEquals(km, komma(fahrt.optDouble("km")))
        assertEquals(1, fahrt.getJSONArray("quittungen").length())
        // Appointment 104 is marked as having a trip, so it leaves the list of appointments
        // without one.
        assertTrue(synchronized(an.server) { an.server.liste("termine").first { it.optInt("nr") == 104 }.optBoolean("fahrt") })
        warte("Quittungen: 1")
        compose.onNodeWithText("Termine ohne Fahrt").assertDoesNotExist()
    }

    @Test
    fun ohneNetzWartetDieFahrtInDerFahrtpostUndDerWorkerSchicktSieSpaeter() {
        seite()
        klick("Fahrt eintragen")
        compose.onNodeWithText("Kilometer").performScrollTo().performTextInput("8,5")
        compose.onNodeWithText("Zweck").performScrollTo().performTextInput("Fortbildung")
        quittungAnhaengen()
        // The address has the form host:port; the port is kept so the server can start again on
        // the same one.
        val port = an.adresse.substringAfter(':').toInt()
        an.server.stop()
        klick("Einreichen")
        warte("liegt auf dem Handy")
        warte("Wartet auf Netz")
        // The trip is kept on the device in Fahrtpost, and unique work named evmenix-fahrtpost is
        // enqueued to send it.
        assertEquals(1, Fahrtpost.alle(an.app).size)
        val plan = WorkManager.getInstance(an.app).getWorkInfosForUniqueWork("evmenix-fahrtpost").get()
        assertEquals(WorkInfo.State.ENQUEUED, plan.single().state)

        an.server.start(port)
        // Runs the worker's doWork directly instead of waiting for WorkManager to schedule it.
        val ergebnis = runBlocking { TestListenableWorkerBuilder<Fahrtpost.Senden>(an.app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), ergebnis)
        assertTrue(Fahrtpost.alle(an.app).isEmpty())
        val fahrt = fahrten().single()
        assertEquals("Fortbildung", fahrt.optString("titel"))
        // "8,5" typed with a comma is stored as 8.5.
        assertEquals(8.5, fahrt.optDouble("km"), 0.0)
        assertEquals(1, fahrt.getJSONArray("quittungen").length())
    }

    @Test
    fun fehlendeKilometerPrueftDieSeiteEineAblehnungBehaeltDieQuittung() {
        seite()
        klick("Fahrt eintragen")
        compose.onNodeWithText("Zweck").performScrollTo().performTextInput("Einkauf")
        klick("Einreichen")
        // Checked without a wait: the message is already there after the click.
        compose.onNodeWithText("Bitte gib die Kilometer an.").assertExists()

        compose.onNodeWithText("Kilometer").performScrollTo().performTextInput("4")
        // dd.MM.uuuu matches the field's TT.MM.JJJJ format.
        val morgen = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.uuuu"))
        // Replaces the prefilled day rather than appending to it.
        compose.onNodeWithText("Tag (TT.MM.JJJJ)").performScrollTo().performTextReplacement(morgen)
        quittungAnhaengen()
        klick("Einreichen")
        warte("Fahrten in der Zukunft gehen noch nicht.")
        compose.onNodeWithText("Quittung 1").assertExists()
        assertTrue(fahrten().isEmpty())
    }
}
