/*
 * Exercises the documentation tab, the pages it leads to and the resumable file download against
 * the local server of the Angemeldet rule. The Doku composable routes: it reads seite and shows
 * the matching page, and each page given a callback writes a new DokuSeite into seite, so
 * navigating is a state change followed by recomposition. A test can set seite before setContent
 * to start on a deeper page, or assign it mid-test to jump elsewhere. Results are checked both on
 * screen and in the server's termine list through termin.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Verbindung
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The Dokumentation tab and its pages (J14) against the stand-in, joined as Hauptgeruest.4.kt joins them. */
@RunWith(RobolectricTestRunner::class)
class DokumentationTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Compose state on the test instance, so an assignment from the test or from a page's callback
     * recomposes Doku.
     */
    private var seite by mutableStateOf<DokuSeite?>(null)

    /** The tab, and the doc page it opens, with the router's arguments; `weiter` replaces the page. */
    @Composable
    private fun Doku() {
        val weiter = { neu: DokuSeite -> seite = neu }
        // Binding s in the subject lets each branch use it smart-cast to its subtype; Eintrag and
        // Unterlage get no callback, and Nachtragen shows nothing.
        when (val s = seite) {
            null -> DokumentationReiter(an.sitzung, PaddingValues(), null, weiter)
            is DokuSeite.Frage -> FrageSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Ausfall -> AusfallSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Kontakt -> KontaktSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Blatt -> BlattSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Eintrag -> EintragSeite(an.sitzung, s, PaddingValues())
            is DokuSeite.Verlauf -> VerlaufSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Unterlagen -> UnterlagenSeite(an.sitzung, s, PaddingValues(), weiter)
            is DokuSeite.Unterlage -> UnterlageSeite(an.sitzung, s.akte, s.datei, s.titel, s.wasserzeile, PaddingValues())
            is DokuSeite.Nachtragen -> {}
        }
    }

    private fun warten(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Looks up an appointment by nr under the server's monitor; first throws if none matches.
     */
    private fun termin(nr: Int) = synchronized(an.server) { an.server.liste("termine").first { it.optInt("nr") == nr } }

    @Test
    fun verlaufLaedtSeitenweiseNach() {
        seite = DokuSeite.Verlauf("fam-5", "Familie Schneider", "Sozialpädagogische Familienhilfe")
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Stundenkonto seit", substring = true)
        // Formatted as dd.MM.yyyy, the way the page prints dates, so a substring match can find
        // it.
        val aeltester = LocalDate.now().minusDays(69).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        compose.onAllNodesWithText(aeltester, substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        compose.onNodeWithText("Ältere Dokumentationen laden").performScrollTo().performClick()
        warten(aeltester, substring = true)
        compose.onAllNodesWithText("Ältere Dokumentationen laden").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun unterlageWirdGeladen() {
        seite = DokuSeite.Unterlagen("fam-5", "Familie Schneider", "Sozialpädagogische Familienhilfe")
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Hilfeplan")
        compose.onNodeWithText("Schulwechsel").assertExists()
        compose.onNodeWithText("Öffnen").performScrollTo().performClick()
        // Robolectric has no PDF engine (pdfium): the whole file arrives and goes to PdfRenderer,
        // which cannot open it here, so the viewer offers another try (a device shows the pages).
        warten("„Hilfeplan“ lässt sich nicht öffnen. Die Datei ist beschädigt.")
        compose.onNodeWithText("Noch einmal versuchen").assertExists()
        // A document the server does not have is gone for good: no retry.
        seite = DokuSeite.Unterlage("fam-5", "u2", "Bericht an das Jugendamt", "")
        warten("„Bericht an das Jugendamt“ ist nicht mehr vorhanden.")
        compose.onAllNodesWithText("Noch einmal versuchen").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun kontaktWirdDokumentiert() {
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Familie Schneider erreichen")
        compose.onNodeWithText("Familie Schneider erreichen").performScrollTo().performClick()
        compose.onNodeWithText("Wie (Telefon, E-Mail, persönlich)").performTextInput("Telefon")
        // Without a result the server refuses and the page says why.
        compose.onNodeWithText("Kontakt eintragen").performClick()
        warten("Bitte trag das Ergebnis ein.")
        compose.onNodeWithText("Ergebnis").performTextInput("Termin für Montag vereinbart")
        compose.onNodeWithText("Kontakt eintragen").performClick()
        warten("Der Kontakt ist dokumentiert.")
        assertTrue(termin(502).optBoolean("dokumentiert"))
    }

    @Test
    fun ausfallWirdGemeldet() {
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Begleiteter Umgang Brandt")
        // A past appointment still planned opens the question first.
        compose.onNodeWithText("Begleiteter Umgang Brandt").performScrollTo().performClick()
        compose.onNodeWithText("Nein, ist ausgefallen").performClick()
        compose.onNodeWithText("Warum ist der Termin ausgefallen?").performTextInput("Vater krank")
        compose.onNodeWithText("Ausfall eintragen").performClick()
        warten("Der Ausfall ist eingetragen.")
        assertEquals("ausgefallen", termin(601).optString("stand"))
    }

    @Test
    fun stattgefundenOeffnetDasBlatt() {
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Begleiteter Umgang Brandt")
        compose.onNodeWithText("Begleiteter Umgang Brandt").performScrollTo().performClick()
        compose.onNodeWithText("Ja, hat stattgefunden").performClick()
        compose.waitUntil(20_000) { seite is DokuSeite.Blatt }
        // Data class equality checks the exact arguments the page passed: umg, appointment 601 and
        // its title.
        assertEquals(DokuSeite.Blatt("umg", 601, "Begleiteter Umgang Brandt"), seite)
        assertEquals("stattgefunden", termin(601).optString("stand"))
    }

    @Test
    fun blattWirdZurDokumentation() {
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Hausbesuch Familie Schneider")
        compose.onNodeWithText("Hausbesuch Familie Schneider").performScrollTo().performClick()
        warten("Art und Ort")
        compose.onNodeWithText("Telefonat").performClick()
        compose.onNodeWithText("Art und Ort speichern").performScrollTo().performClick()
        warten("Art und Ort sind gespeichert.")
        // art_ort is a nested JSON object on the appointment.
        assertEquals("Telefonat", termin(501).getJSONObject("art_ort").optString("typ"))
        compose.onNodeWithText("Was ist passiert?").performScrollTo().performTextInput("Gespräch über die Schule")
        // No level set yet: the page asks before it sends, and the preset levels count.
        compose.onNodeWithText("Fertig dokumentieren").performScrollTo().performClick()
        compose.onNodeWithText("Trotzdem fertig").performClick()
        compose.waitUntil(20_000) { seite is DokuSeite.Eintrag }
        warten("Kinderschutz: beobachten")
        compose.onNodeWithText("Gespräch über die Schule").assertExists()
        assertTrue(termin(501).optBoolean("dokumentiert"))
    }

    @Test
    fun senkenBrauchtEinenGrund() {
        seite = DokuSeite.Blatt("spf", 501, "Hausbesuch Familie Schneider")
        compose.setContent { EvmeNixTheme { Doku() } }
        warten("Was ist passiert?")
        compose.onNodeWithText("Was ist passiert?").performScrollTo().performTextInput("Alles ruhig")
        // Index 0 picks the first of several level buttons, the one the later check finds under
        // stufen.kinderschutz.
        compose.onAllNodesWithText("Stufe ändern")[0].performScrollTo().performClick()
        compose.onNodeWithText("unauffällig").performScrollTo().performClick()
        compose.onNodeWithText("Fertig dokumentieren").performScrollTo().performClick()
        // A level below the preset without a reason: nothing goes out, not even the question.
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Trotzdem fertig").fetchSemanticsNodes().isEmpty())
        assertTrue(!termin(501).optBoolean("dokumentiert"))
        compose.onNodeWithText("Warum unauffällig?").performScrollTo().performTextInput("Schutzplan greift")
        compose.onNodeWithText("Fertig dokumentieren").performScrollTo().performClick()
        compose.onNodeWithText("Trotzdem fertig").performClick()
        compose.waitUntil(20_000) { seite is DokuSeite.Eintrag }
        assertEquals("gruen", termin(501).getJSONObject("stufen").optString("kinderschutz"))
    }

    /** The viewer's download goes through Verbindung.laden: a cut leaves a part, the next call asks only for the rest. */
    @Test
    fun ladenSetztNachAbbruchFort() {
        // Reads the full PDF from the test resources and writes only its first 300 bytes to the
        // target, as a cut-off earlier download would leave it.
        val ganz = javaClass.getResourceAsStream("/unterlage.pdf")!!.use { it.readBytes() }
        val ziel = File(an.app.cacheDir, "teil.pdf").apply { writeBytes(ganz.copyOf(300)) }
        val erster = mutableListOf<Long>()
        // Stays 0 until laden returns; then it holds the status code laden returned.
        val code = AtomicInteger()
        // Progress is reported on the main thread (the test's), so it keeps running here.
        thread { code.set(runBlocking { Verbindung(an.adresse, true).laden("akte/fam-5/unterlagen/u1", an.sitzung.tresor.schluessel!!, ziel) { g, _ -> erster += g } }) }
        val bis = System.currentTimeMillis() + 20_000
        // The test thread drives the main looper in 10 ms steps so the queued progress callbacks
        // run, until a code arrives or 20 seconds pass.
        while (code.get() == 0 && System.currentTimeMillis() < bis) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals(200, code.get())
        // The first report is 300, the bytes already present, which shows the download went on
        // from that offset rather than from zero.
        assertEquals(300L, erster.first())
        // The completed file equals the original byte for byte.
        assertArrayEquals(ganz, ziel.readBytes())
    }
}
