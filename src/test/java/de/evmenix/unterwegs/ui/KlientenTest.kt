/*
 * Tests the client tab's family lists, a family's page, the family-app box and pairing a device by
 * scanning a QR code, in Compose under Robolectric. Scanning is faked by an ActivityResultRegistry
 * provided through LocalActivityResultRegistryOwner. Any launch immediately dispatches RESULT_OK
 * with whatever text gescannt holds at that moment. For that reason scannen sets gescannt before
 * it clicks the scan button. Pairing results are checked by reading the server's me_verbindungen
 * list under the server's lock.
 */
package de.evmenix.unterwegs.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import com.google.zxing.client.android.Intents
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.stubs.meAntworten
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Klienten tab (J15): families, a family's page, the family app's box and pairing a device by QR. */
@RunWith(RobolectricTestRunner::class)
class KlientenTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * The substring flag is passed on to onAllNodesWithText, and the wait gives up after 20
     * seconds.
     */
    private fun warten(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The scanner is a camera app: its result comes back here as the activity would send it. */
    private var gescannt: String? = null
    /**
     * onLaunch ignores the contract and input and answers at once, so the page receives the result
     * during the same click; a null gescannt puts a null extra.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(code, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, gescannt))
        }
    }
    /**
     * The owner only hands out the fake registry, so launches that read
     * LocalActivityResultRegistryOwner reach it instead of the activity's registry.
     */
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = registry
    }

    /**
     * Only this helper installs the fake registry owner, so only tests that open a page through it
     * can scan.
     */
    private fun familieSeite(id: String) {
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                EvmeNixTheme { FamilieSeite(an.sitzung, id, false, PaddingValues(), null, {}) }
            }
        }
        // The box loads on its own and moves the page down when it comes, so a click waits for it.
        warten("K7Q 2M9")
    }

    /**
     * The fake result is set first, because the registry reads gescannt when the launch happens.
     */
    private fun scannen(text: String) {
        gescannt = text
        // The scan button must also be enabled, because a click on a disabled button launches
        // nothing.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("QR-Code scannen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("QR-Code scannen").performScrollTo().performClick()
    }

    @Test
    fun familieSeiteZeigtAkteUndPersonen() {
        // offen is Compose state that the page's callback writes, so the assertion sees what the
        // history button handed out.
        var offen by mutableStateOf<DokuSeite?>(null)
        compose.setContent { EvmeNixTheme { FamilieSeite(an.sitzung, "fam-5", false, PaddingValues(), null) { offen = it } } }
        warten("Katrin Schneider")
        compose.onNodeWithText("Ulmenallee 9, 12345 Musterstadt").assertExists()
        compose.onNodeWithContentDescription("Verlauf").performScrollTo().performClick()
        // The history button must hand out a Verlauf for fam-5 carrying the family's name and its
        // kind of help.
        assertEquals(DokuSeite.Verlauf("fam-5", "Familie Schneider", "Sozialpädagogische Familienhilfe"), offen)
    }

    @Test
    fun meineUndAlleFamilien() {
        // The lead has no families of her own, and may switch to all.
        runBlocking { assertNull(an.sitzung.anmelden(an.adresse, Angemeldet.LENA, Angemeldet.PASSWORT.getValue(Angemeldet.LENA))) }
        // The tab reads alle and writes it back through its callback, so the switch to all
        // families recomposes the list.
        var alle by mutableStateOf(false)
        compose.setContent { EvmeNixTheme { FamilienReiter(an.sitzung, PaddingValues(), alle, { alle = it }, {}) } }
        warten("Keine Klienten")
        compose.onNodeWithText("Alle Klienten").performClick()
        warten("Familie Albrecht")
        compose.onNodeWithText("Familie Krüger").assertExists()
    }

    @Test
    fun kastenZeigtDenCode() {
        familieSeite("case-6")
        // Waiting again returns at once, because familieSeite already waited for the same code.
        warten("K7Q 2M9")
        compose.onNodeWithText("Beim begleiteten Umgang steht keine Anschrift in der App.").assertExists()
    }

    @Test
    fun geraetPerQrVerbinden() {
        familieSeite("case-6")
        warten("Familien-App verbinden")
        compose.onNodeWithText("Familien-App verbinden").performScrollTo().performClick()
        // The scanned text carries the app's prefix, which fremderQrWirdAbgewiesen shows is
        // checked, and the page then shows whose device it is.
        scannen("FLME1.BRANDT7QX")
        warten("In der App: Tom Brandt, geb. 17.05.1984")
        // The matching person is chosen already; the button is enabled once the check has ended.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anfrage schicken") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Anfrage schicken").performScrollTo().performClick()
        warten("Warte auf die Zustimmung in der App …")
        // The app's answer is given on the server side through meAntworten while the page waits,
        // and the page then shows Verbunden within 10 seconds.
        an.server.meAntworten(1, true)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Verbunden.").fetchSemanticsNodes().isNotEmpty() }
        // single() throws on zero or several entries, so exactly one connection must exist, and it
        // must be linked to person 61.
        assertEquals(61, synchronized(an.server) { an.server.liste("me_verbindungen").single().optInt("person") })
    }

    @Test
    fun fremderQrWirdAbgewiesen() {
        familieSeite("case-6")
        warten("Familien-App verbinden")
        compose.onNodeWithText("Familien-App verbinden").performScrollTo().performClick()
        // A text without the app's prefix is refused as belonging to another provider.
        scannen("https://example.org/irgendwas")
        warten("Dieser Code gehört zu einem anderen Träger.")
        // The app's own prefix, but no device the server knows.
        scannen("FLME1.UNBEKANNT")
        warten("Dieser QR-Code ist ungültig.")
        // Neither refused scan may leave a connection on the server.
        assertTrue(synchronized(an.server) { an.server.liste("me_verbindungen").isEmpty() })
    }
}
