/*
 * Walks the messages tab's client list into the client-conversation pages in Compose under
 * Robolectric, on a fixed screen size. seiten sets one content block whose when picks a page from
 * the Compose state offen. The tab's row callback writes offen, and that recomposes the content
 * into a conversation page. Each page reports its header text through a callback into kopf.
 * Helpers wait for semantics nodes for up to ten seconds and find rows by content description.
 * Checks read the server's klientenchat and other lists under its lock to see what each tap saved.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13 from the messages tab's client list into the three pages, joined as the router in Hauptgeruest.4.kt joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class KlientenchatTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * offen is snapshot state, so setting it from a callback or from a test switches the branch on
     * the next recomposition.
     */
    private var offen by mutableStateOf<KlientGespraech?>(null)
    /**
     * kopf is a plain field: the pages write it and only assertions read it.
     */
    private var kopf = ""

    /** The router's branches: Me, family, one client, else the messages tab on its client list. */
    private fun seiten() = compose.setContent {
        EvmeNixTheme {
            // Copying offen into a local lets the when smart-cast it to non-null.
            val k = offen
            // Order matters: istMe is tested before istFamilie, and any other non-null value opens
            // the single-client page.
            when {
                k != null && k.istMe -> KlientMeSeite(an.sitzung, k.fall, PaddingValues()) { kopf = it }
                k != null && k.istFamilie -> KlientFamilieSeite(an.sitzung, k, PaddingValues(), {}) { kopf = it }
                k != null -> KlientGespraechSeite(an.sitzung, k, PaddingValues()) { kopf = it }
                else -> NachrichtenReiter(an.sitzung, PaddingValues(), 0, {}, {}, { offen = it }, {})
            }
        }
    }

    /**
     * Unlike onNode, onAllNodes with fetchSemanticsNodes does not throw while nothing matches, so
     * it can be polled.
     */
    private fun warten(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches as a substring, so a text inside a longer line is enough.
     */
    private fun text(t: String) = warten(hasText(t, substring = true))

    /**
     * A row's content description joins its parts with commas, and the substring match lets its
     * leading part alone find it.
     */
    private fun beschrieben(t: String) = hasContentDescription(t, substring = true)

    /** Opens a row of the client list, scrolling to it once the list is there. */
    private fun oeffnen(t: String) {
        // The parents' row is the sign that the list has loaded.
        warten(beschrieben("Weg zwischen den Eltern"))
        // The list is lazy, so an off-screen row is not in the tree until the container with the
        // scroll-to-index action scrolls to it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(beschrieben(t))
        compose.onNode(beschrieben(t)).performClick()
    }

    /** Taps the (last) enabled button with this text, once an earlier send has finished. */
    private fun tippen(t: String) {
        // isEnabled makes the tap wait until an earlier send has re-enabled the button; if several
        // enabled buttons share the label, the last in tree order is tapped.
        val knopf = hasText(t) and hasClickAction() and isEnabled()
        warten(knopf)
        compose.onAllNodes(knopf).onLast().performClick()
    }

    /**
     * first throws if no stored entry has that id.
     */
    private fun eintrag(id: Int): JSONObject = synchronized(an.server) { an.server.liste("klientenchat").first { it.optInt("id") == id } }

    /**
     * Callers take last() as the newest stored message, so they rely on the list keeping insertion
     * order.
     */
    private fun eintraege(): List<JSONObject> = synchronized(an.server) { an.server.liste("klientenchat") }

    private fun schreiben(t: String, knopf: String = "Senden") {
        // Index 0 takes the first text field in tree order, because a page can show further
        // fields, such as a reason, that are found by label elsewhere.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(t)
        // The button defaults to Senden, and the device page passes Antworten.
        tippen(knopf)
    }

    @Test
    fun listeZeigtFamilienGeraeteUndGespraeche() {
        seiten()
        // The full description includes the current mode, which elternwegUmstellen later sees
        // change.
        warten(beschrieben("Weg zwischen den Eltern: Jede Nachricht geht erst nach Freigabe weiter."))
        compose.onNode(beschrieben("Familie Demir, Sozialpädagogische Familienhilfe")).assertExists()
        compose.onNode(beschrieben("Ayşe Demir, Fam. D. · Emre, 1 ungelesen")).assertExists()
        // The device row is further down the lazy list, so scrolling to its section heading brings
        // it into the tree.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Zuletzt nachgesehen"))
        compose.onNode(beschrieben("Tablet der Familie, Gespräch über die Familien-App, 1 ungelesen")).assertExists()
        // Both partners open the family's joint conversation.
        oeffnen("Kemal Demir")
        // Opening either partner yields a family conversation for case 2, named after both
        // partners.
        assertEquals(true to 2, offen?.istFamilie to offen?.fall)
        assertEquals("Ayşe und Kemal", offen?.name)
    }

    @Test
    fun gespraechSchreibenZurueckziehenUndErledigen() {
        seiten()
        oeffnen("Sabine Albrecht, Fam. A. · Mia, Ben")
        text("Hallo Herr Berger, Mia ist heute krank.")
        // The page reports its header through the callback, and kopf holds what it sent.
        assertEquals("Mutter · Familie Albrecht", kopf)
        // Opening it reads it.
        assertEquals(false, eintrag(3).optBoolean("neu"))
        schreiben("Ich komme um elf.")
        // The sent text must show exactly once outside any text field, which also proves the field
        // was cleared.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ich komme um elf.") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        // Tapping the sent message opens its options, including a withdrawal with an optional
        // reason.
        compose.onNode(hasText("Ich komme um elf.") and !hasSetTextAction()).performClick()
        text("Sabine hat die Nachricht noch nicht gelesen.")
        compose.onNode(hasSetTextAction() and hasText("Grund (freiwillig)")).performTextInput("Falscher Tag")
        tippen("Zurückziehen")
        // After withdrawal the reason is shown in quotes, the read note changes to past tense and
        // the original text is gone.
        text("„Falscher Tag“")
        compose.onNodeWithText("Sabine hatte die Nachricht noch nicht gelesen.").assertExists()
        compose.onNodeWithText("Ich komme um elf.").assertDoesNotExist()
        // Marking it done needs Sabine's required comment; without one the sheet refuses.
        compose.onNodeWithText(" Erledigt").performClick()
        text("Kommentar (Pflicht)")
        tippen("Als erledigt markieren")
        text("Bitte schreib einen Kommentar.")
        compose.onNode(hasSetTextAction() and hasText("Kommentar (Pflicht)")).performTextInput("Telefonat geklärt")
        tippen("Als erledigt markieren")
        text("Jonas Berger hat das Gespräch als erledigt markiert")
        // Marking the conversation done sets erledigt on the server's client entry for person 11.
        synchronized(an.server) { assertEquals(true, an.server.liste("klienten").first { it.optInt("person") == 11 }.optBoolean("erledigt")) }
        compose.onNodeWithText(" Erledigt").assertDoesNotExist()
    }

    @Test
    fun rueckmeldungZustimmen() {
        // Setting offen before seiten makes the first composition open this conversation directly,
        // skipping the list.
        offen = KlientGespraech(11, 1, "Sabine Albrecht", "", "", false, "", false, "", null, 0, 1, false, false, false, true)
        seiten()
        text("Geht es auch um 14 Uhr?")
        compose.onNodeWithText("Zustimmen").performClick()
        text("· Erledigt")
        // Agreeing closes entry 3, and its status and open flag are checked as one pair.
        assertEquals("erledigt" to false, eintrag(3).optString("status") to eintrag(3).optBoolean("offen"))
        compose.onNodeWithText("Zustimmen").assertDoesNotExist()
    }

    @Test
    fun familieAnEinenUndAnBeideMitTerminUndFreigabe() {
        seiten()
        oeffnen("Ayşe Demir, Fam. D.")
        text("Kemal kann erst ab 17 Uhr.")
        // Nothing goes out before a recipient is chosen.
        schreiben("Danke, dann um 17 Uhr.")
        text("Bitte wähle zuerst, an wen die Nachricht geht.")
        // The draft stayed in the field after the refusal, so choosing a recipient and tapping
        // Senden again sends the same text.
        compose.onNodeWithText("Ayşe").performClick()
        tippen("Senden")
        text("Fachkraft an Ayşe")
        // The newest server entry must carry the draft and person 21, the chosen parent.
        assertEquals("Danke, dann um 17 Uhr." to 21, eintraege().last().let { it.optString("text") to it.optInt("person") })

        compose.onNodeWithText("Beide zusammen").performClick()
        // The text is typed without schreiben, because an appointment is inserted before sending.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Bitte denkt an den Termin.")
        compose.onNodeWithText("Termin einfügen").performClick()
        text("Ein Termin für beide zum Einfügen:")
        // The offered appointment is tapped by its description to insert it into the draft.
        compose.onNode(beschrieben("Zum Einfügen tippen.")).performClick()
        text("Termin eingefügt")
        tippen("Senden")
        text("Beide Eltern sehen die Nachricht")
        // A message to both parents needs a confirmation first.
        tippen("Ja, senden")
        text("Jonas Berger an beide (zusammen)")
        val zusammen = eintraege().last()
        // The joint message is stored with sorte eltern and appointment 103, and its text gains a
        // Termin line after a newline.
        assertEquals("eltern" to "103", zusammen.optString("sorte") to zusammen.optString("termine"))
        assert(zusammen.optString("text").startsWith("Bitte denkt an den Termin.\nTermin: Gespräch, "))

        // Ayşe's message to Kemal waits for release.
        // Enabled again once the last send has finished.
        warten(hasText("An Kemal Demir weitergeben") and hasClickAction() and isEnabled())
        // performScrollTo is needed because the button can lie below the visible area; the click
        // opens a confirmation whose button has the same label and is tapped next.
        compose.onNode(hasText("An Kemal Demir weitergeben") and hasClickAction()).performScrollTo().performClick()
        text("Die Nachricht von Ayşe Demir geht an Kemal Demir.")
        tippen("An Kemal Demir weitergeben")
        // The release is checked on the server: entry 5's stand must become weitergegeben.
        compose.waitUntil(5_000) { eintrag(5).optString("stand") == "weitergegeben" }
        // No decline button may remain, so no message is left waiting for release.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Nicht freigeben") and hasClickAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun elternwegUmstellen() {
        seiten()
        oeffnen("Weg zwischen den Eltern: Jede Nachricht geht erst nach Freigabe weiter.")
        // Choosing Mitlesen asks whether to switch immediately.
        compose.onNodeWithText("Mitlesen").performClick()
        text("Sofort auf „Mitlesen“ umstellen?")
        tippen("Umstellen")
        warten(beschrieben("Weg zwischen den Eltern: Die Eltern schreiben sich, die Fachkraft liest mit."))
        // The server's first elternwege entry must now have zustand mitlesen.
        synchronized(an.server) { assertEquals("mitlesen", an.server.liste("elternwege").first().optString("zustand")) }
    }

    @Test
    fun familiengeraetBeantworten() {
        seiten()
        oeffnen("Tablet der Familie")
        warten(beschrieben("Können wir den Termin am Freitag verschieben?"))
        // The header callback reports the device page's title.
        assertEquals("Familien-App · Tablet der Familie", kopf)
        schreiben("Ja, gern auf Montag.", "Antworten")
        text("Gesendet.")
        // Only an accepted answer empties the field.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("Ja, gern auf Montag.")).fetchSemanticsNodes().isEmpty() }
        warten(beschrieben("Jonas Berger, Ja, gern auf Montag."))
        synchronized(an.server) {
            // The answer is expected as the second entry, at index 1, marked as coming from the
            // professional.
            val e = an.server.liste("familiengeraete").first().getJSONArray("eintraege")
            assertEquals(true to "Ja, gern auf Montag.", e.getJSONObject(1).let { it.optBoolean("fachkraft") to it.optString("text") })
        }
    }
}
