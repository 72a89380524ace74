/*
 * Tests the moderator flow from a moderation link to signing out: signing in from the sign-in
 * page, the couples list, one couple's page, requests and ending a moderation. mitLink writes the
 * link into the session's moderatorLink. It then sets content that shows whichever page s.seite
 * names, so the switch from sign-in to moderation happens by recomposition. Checks read the
 * server's moderation_faelle list by case number under its lock. The tall 1400dp screen lets the
 * tests click without scrolling.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J28: Moderation, vom Moderator-Link auf der Anmeldeseite bis zum Abmelden, wie MainActivity die Seiten wechselt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ModerationTest {
    @get:Rule(order = 0) val an = Angemeldet(null)
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * s is a getter, so it always reads the rule's current session.
     */
    private val s: Sitzung get() = an.sitzung
    private val paar = "Tom Krüger und Nina Schulz"

    /**
     * first throws if no stored case has that number.
     */
    private fun fall(nr: Int): JSONObject = synchronized(an.server) { an.server.liste("moderation_faelle").first { it.optInt("fall") == nr } }

    /**
     * The substring match lets a fragment of a longer line, such as a deadline note, be enough.
     */
    private fun sichtbar(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun feld(name: String) = compose.onNode(hasSetTextAction() and hasText(name))

    /** Wie MainActivity einen evmenix-unterwegs://moderation-Link übernimmt: in die Sitzung, die Anmeldeseite meldet damit an. */
    private fun mitLink(t: String) {
        // The link carries the rule's server address and the key t as query parameters.
        s.moderatorLink = "evmenix-unterwegs://moderation?adresse=${an.adresse}&t=$t"
        compose.setContent {
            EvmeNixTheme {
                // The content shows whatever page the session is on, and any other page shows only
                // its name as text.
                when (s.seite) {
                    Sitzung.Seite.Anmelden -> AnmeldenSeite(s)
                    Sitzung.Seite.Moderation -> ModerationSeite(s)
                    else -> Text(s.seite.name)
                }
            }
        }
    }

    private fun angemeldet() {
        // Uses the key of the first stored moderator access, so sign-in uses a key the server
        // holds.
        mitLink(synchronized(an.server) { an.server.liste("moderation_zugaenge").first().optString("schluessel") })
        sichtbar(paar)
    }

    private fun paarOeffnen() {
        compose.onNodeWithText(paar).performClick()
        // A line from the couple's history shows that the page has loaded.
        sichtbar("Kann Lea am Samstag")
    }

    @Test
    fun linkMeldetAnUndDieListeZeigtDiePaare() {
        angemeldet()
        sichtbar("Carola Weiß")
        sichtbar("Frist endet in 3 Tagen")
        sichtbar("Ayşe Demir und Kemal Demir") // eine Anfrage
        sichtbar("Sandra Wolf") // beendet
        // Der Zugang ist abgelegt: ein neuer Start geht gleich in die Moderation.
        assertEquals(Sitzung.Seite.Moderation, Sitzung(an.app).seite)
    }

    @Test
    fun kurzerOderUnbekannterSchluesselWirdAbgelehnt() {
        mitLink("kurz-1234")
        // A short key is refused with the invalid-QR message.
        sichtbar("Dieser QR-Code ist keine gültige Anmeldung zur Moderation.")
        // The link is replaced after content is set, and the page reacts to it; the unknown key
        // ends with the session signed out, back on the sign-in page and with no modZugang.
        s.moderatorLink = "evmenix-unterwegs://moderation?adresse=${an.adresse}&t=mod-unbekannt-0000000000"
        sichtbar("Dein Moderationszugang ist abgemeldet.")
        assertEquals(Sitzung.Seite.Anmelden, s.seite)
        assertNull(s.modZugang)
    }

    @Test
    fun paarSeiteZeigtVerlaufUndSchreibtAnBeideEltern() {
        angemeldet()
        paarOeffnen()
        sichtbar("Nachricht von Nina Schulz zurückgehalten")
        // The withheld message's text must not be shown, only the note that it was withheld.
        compose.onNodeWithText("du hältst dich nie", substring = true).assertDoesNotExist()
        sichtbar("Einverstanden, 11 Uhr. (Datei: Schulplan.pdf)")
        // The expected deadline is today plus 3 days in dd.MM.yyyy form, matching the remaining
        // days in the sentence.
        val ende = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        sichtbar("Die Frist endet am $ende, noch 3 Tage.")

        // Außerhalb der Kernzeit lehnt der Server ohne Grund ab; der Text bleibt stehen.
        feld("Nachricht an beide Eltern").performTextInput("Treffpunkt bleibt der Begegnungsraum.")
        // This first send has no reason and must be refused outside core hours.
        compose.onNodeWithText("Senden").performClick()
        sichtbar("Außerhalb der Kernzeit braucht die Nachricht einen Grund.")
        feld("Grund").performTextInput("Übergabe am Samstag")
        compose.onNodeWithText("Senden").performClick()
        sichtbar("Nachricht an beide Eltern verschickt.")
        // Neu geladen steht die Nachricht im Verlauf, das Feld ist leer.
        sichtbar("Treffpunkt bleibt der Begegnungsraum.")
        feld("Nachricht an beide Eltern").assert(!hasText("Treffpunkt", substring = true))
        // The newest entry in case 31's history must carry the reason that was typed.
        val neu = fall(31).getJSONArray("verlauf").let { it.getJSONObject(it.length() - 1) }
        assertEquals("Übergabe am Samstag", neu.optString("grund"))
    }

    @Test
    fun amLetztenTagSchliesstDasSchreiben() {
        // Case 31's end is set to tomorrow's ISO date before sign-in, so the page opens on the
        // last day.
        synchronized(an.server) { fall(31).put("bis", LocalDate.now().plusDays(1).toString()) }
        angemeldet()
        paarOeffnen()
        feld("Nachricht an beide Eltern").performTextInput("Bitte denkt an die Sporttasche.")
        feld("Grund").performTextInput("Übergabe")
        compose.onNodeWithText("Senden").performClick()
        sichtbar("das war die letzte Nachricht in dieser Moderation")
        // After the last message has gone out, no send button is left.
        compose.onNodeWithText("Senden").assertDoesNotExist()
    }

    @Test
    fun neueNachrichtDerElternWirdAngesagt() {
        angemeldet()
        paarOeffnen()
        synchronized(an.server) {
            // Adds a parent's message with id 9 and today's date to case 31's history on the
            // server.
            fall(31).getJSONArray("verlauf").put(
                JSONObject().put("id", 9).put("wer", "Tom Krüger").put("tag", LocalDate.now().toString()).put("um", "12:00").put("text", "Danke, passt."),
            )
        }
        // Moving the compose main clock 15 seconds forward lets time-based work in the page run
        // without real waiting.
        compose.mainClock.advanceTimeBy(15_000)
        sichtbar("Neue Nachricht von Tom Krüger: Danke, passt.")
    }

    @Test
    fun anfragenZusagenUndAbsagen() {
        angemeldet()
        // onFirst takes the first Zusagen button, which the next check shows belongs to case 32.
        compose.onAllNodesWithText("Zusagen").onFirst().performClick() // Ayşe und Kemal Demir
        // The wait is on the server, not on the screen, until case 32 reaches wartet.
        compose.waitUntil(20_000) { fall(32).optString("stand") == "wartet" }
        sichtbar("Warten auf die Eltern")
        compose.onNodeWithText("Absagen").performClick() // Sabine Albrecht
        // Once the declined request has left the list, no request is left and the section heading
        // disappears too.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Sabine Albrecht").fetchSemanticsNodes().isEmpty() }
        assertEquals("abgesagt", fall(33).optString("stand"))
        compose.onNodeWithText("Anfragen zur Moderation").assertDoesNotExist()
    }

    @Test
    fun paarBeendenUndAbmelden() {
        angemeldet()
        paarOeffnen()
        compose.onNodeWithText("Moderation beenden").performClick()
        sichtbar("Moderation für dieses Paar beenden?")
        // The confirmation repeats the label, and onLast taps its button.
        compose.onAllNodesWithText("Moderation beenden").onLast().performClick()
        sichtbar("Gerade moderierst du kein Paar.")
        sichtbar("Beendet")
        assertEquals("beendet", fall(31).optString("stand"))

        // Signing out returns to the sign-in page, which asks for the provider's address, and
        // clears modZugang.
        compose.onNodeWithText("Abmelden").performClick()
        sichtbar("Adresse des Trägers")
        assertNull(s.modZugang)
    }
}
