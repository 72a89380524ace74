/*
 * Shows the login, waiting, lock and signed-out pages on a FragmentActivity and walks them through
 * J2 to J6 against the local Traegerserver. AnmeldungBasis sets three ordered rules: the session
 * (signed in as the given e-mail, or signed out for null), the registration of FragmentActivity,
 * and the Compose rule that launches it. Seiten picks the page from Sitzung.seite as MainActivity
 * does, so a change on the session or the server shows up as another page. The helpers wait for
 * texts, tap clickable nodes, type into labelled fields and answer the scanner through the
 * activity result. The three subclasses start signed out, as PAUL (waiting for unlocking) and as
 * JONAS (inside).
 */
package de.evmenix.unterwegs.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import com.google.zxing.client.android.Intents
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Sperrregel
import de.evmenix.unterwegs.daten.Sperrstand
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, waiting, lock and signed-out pages (J2–J6) against the stand-in, as MainActivity switches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // the whole login form on screen, down to "Passwort vergessen?"
abstract class AnmeldungBasis(email: String?) {
    @get:Rule(order = 0) val an = Angemeldet(email)
    // SperrFenster needs a FragmentActivity; like Angemeldet's ComponentActivity it must be known to the package manager.
    @get:Rule(order = 1) val fragmente = object : ExternalResource() {
        override fun before() {
            shadowOf(an.app.packageManager).addActivityIfNotPresent(ComponentName(an.app, FragmentActivity::class.java))
        }
    }
    /**
     * This rule launches the activity, so both package registrations (orders 0 and 1) must be done
     * before it runs.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<FragmentActivity>()

    /**
     * A getter, because Angemeldet sets sitzung only in its before(); a plain val would read the
     * lateinit field too early.
     */
    val s: Sitzung get() = an.sitzung

    /**
     * Each test calls this once, after setting up whatever it needs on the session directly.
     */
    fun zeigen() = compose.setContent { Seiten(s, compose.activity) }

    /**
     * Matches substrings and waits up to 10 seconds, since the session's answers arrive after the
     * tap.
     */
    fun sehen(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action keeps headings or labels with the same text from matching instead
     * of the button.
     */
    fun tippen(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    fun eintragen(feld: String, text: String) = compose.onNodeWithText(feld).performTextInput(text)

    /** The scanner is a camera activity: its answer comes back through the activity result. */
    fun scannen(knopf: String, inhalt: String) {
        tippen(knopf)
        val akt = shadowOf(compose.activity)
        // Takes the intent the tap recorded as started for a result and returns RESULT_OK with the
        // scanned text under Intents.Scan.RESULT.
        akt.receiveResult(akt.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, inhalt))
    }
}

/** MainActivity's page switch, without the main frame (Hauptgeruest). */
@Composable
private fun Seiten(s: Sitzung, akt: FragmentActivity) = EvmeNixTheme {
    when (s.seite) {
        Sitzung.Seite.Anmelden -> AnmeldenSeite(s)
        Sitzung.Seite.Wartet -> WartetSeite(s)
        // In place of the main frame only a text shows; the lock dialog appears over it while
        // locked or while a code still has to be set.
        Sitzung.Seite.Drin -> {
            Text("Hauptgerüst")
            if (s.gesperrt || s.codeFestlegenNoetig) SperrFenster(s, akt)
        }
        // One page serves both states; the flag tells it whether the account was blocked or signed
        // out.
        Sitzung.Seite.Abgemeldet -> AbgemeldetSeite(s, gesperrt = false)
        Sitzung.Seite.Gesperrt -> AbgemeldetSeite(s, gesperrt = true)
        Sitzung.Seite.Moderation -> Text("Moderation")
    }
}

/**
 * With QR_JA the server lets the JONAS account sign in by QR link; with QR_NEIN the QR sign-in is
 * rejected.
 */
private const val QR_JA = "NqVwYS81VP7Hb1DX8pPd5khxE3pyIgKpaUnArl63"
private const val QR_NEIN = "XykWZeiNNCiia3anXn9k3ksu9mI4ROnl89Sm995y"

class AnmeldenTest : AnmeldungBasis(null) {

    @Test
    fun j2AnmeldenMitPasswortUndSeineFehler() {
        zeigen()
        // With every field empty the server is not asked; the form itself complains.
        tippen("Anmelden")
        sehen("Bitte Adresse, E-Mail und Passwort ausfüllen.")
        eintragen("Adresse des Trägers", an.adresse)
        eintragen("E-Mail-Adresse", Angemeldet.JONAS)
        eintragen("Passwort", "falsch")
        tippen("Anmelden")
        sehen("E-Mail-Adresse oder Passwort stimmt nicht.")
        // With the server stopped, the same filled form now ends in the offline message.
        an.server.stop()
        tippen("Anmelden")
        sehen("Kein Netz.")
    }

    @Test
    fun j2RichtigesPasswortFuehrtInsHauptgeruestOderInsWarten() {
        // Setting the address on the session before showing the page makes the form start with it
        // filled in.
        s.adresseAusLink(an.adresse) // evmenix-unterwegs://anmelden?adresse=…
        zeigen()
        sehen("Die Adresse ist schon eingetragen.")
        eintragen("E-Mail-Adresse", Angemeldet.PAUL)
        eintragen("Passwort", Angemeldet.PASSWORT.getValue(Angemeldet.PAUL))
        tippen("Anmelden")
        sehen("Warten auf Freischaltung")
        tippen("Abmelden")
        sehen("Adresse des Trägers")
        // Waits until the server holds no session, so the sign-out has reached the server before
        // signing in again.
        compose.waitUntil(20_000) { synchronized(an.server) { an.server.sitzungen.isEmpty() } }
        eintragen("E-Mail-Adresse", Angemeldet.JONAS)
        eintragen("Passwort", Angemeldet.PASSWORT.getValue(Angemeldet.JONAS))
        tippen("Anmelden")
        sehen("Hauptgerüst")
        assertEquals("Jonas Berger", s.meinName)
    }

    @Test
    fun j3QrLinkMeldetNachDerBestaetigungAn() {
        s.qrAusLink(QR_JA, an.adresse)
        zeigen()
        sehen("Anmeldung bestätigen")
        sehen("Hauptgerüst")
        assertEquals("Jonas Berger", s.meinName)
        // The server's single session belongs to id 2, the id under which DrinTest finds the JONAS
        // account.
        assertEquals(listOf(2), synchronized(an.server) { an.server.sitzungen.values.toList() })
    }

    @Test
    fun j3GescannterCodeFremdOderAbgelehntUndPasswortVergessen() {
        zeigen()
        // A scan of a foreign URL is refused before any confirmation.
        scannen("QR-Code scannen", "https://example.org/etwas")
        sehen("Dieser QR-Code gehört nicht zur App.")
        // The app's own QR URL goes to the confirmation; the server's refusal then leaves the
        // session on the login page.
        scannen("QR-Code scannen", "https://${an.adresse}/unterwegs/qr/$QR_NEIN")
        sehen("Anmeldung bestätigen")
        sehen("Die Anmeldung per QR-Code wurde abgelehnt.")
        assertEquals(Sitzung.Seite.Anmelden, s.seite)

        eintragen("Adresse des Trägers", an.adresse)
        tippen("Passwort vergessen?")
        // The page opens a browser intent for the address's passwort-vergessen path, which is why
        // the address is entered first.
        assertEquals("https://${an.adresse}/passwort-vergessen", shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}

class WartetTest : AnmeldungBasis(Angemeldet.PAUL) {

    @Test
    fun j4PruefenFalscherCodeDannCodeAusLinkSchaltetFrei() {
        zeigen()
        tippen("Prüfen")
        sehen("Die Freischaltung steht noch aus.")
        // The scanned code reaches the server, which refuses it as expired or used.
        scannen("Code scannen", "FREI-0000-XX")
        sehen("Dieser Code ist abgelaufen oder wurde schon benutzt.")
        // Setting the code on the session is enough: the page reacts, unlocks and reaches the main
        // frame, and the server marks record 4 as "frei".
        s.freischaltCode = "FREI-4711-PN"
        sehen("Hauptgerüst")
        assertEquals("frei", synchronized(an.server) { an.server.fachkraft(4)!!.optString("status") })
    }

    @Test
    fun j4PruefenNachDerFreigabe() {
        zeigen()
        // The approval is made on the server only after the page is shown, so Prüfen must pick it
        // up.
        an.server.freigeben(Angemeldet.PAUL)
        tippen("Prüfen")
        sehen("Hauptgerüst")
    }
}

class DrinTest : AnmeldungBasis(Angemeldet.JONAS) {

    private fun sperren() {
        // Backdates the background time by exactly HINTEN_HOECHSTENS_MS, the length that already
        // locks, and calls vorne on the UI thread as a return to the foreground would.
        Sperrstand.hinten(System.currentTimeMillis() - Sperrregel.HINTEN_HOECHSTENS_MS)
        compose.runOnIdle { s.vorne() }
        sehen("App gesperrt")
    }

    private fun code(code: String) {
        eintragen("App-Code", code)
        tippen("Entsperren")
    }

    @Test
    fun j5CodeZweimalFestlegenEntsperrenUndPauseNachFuenfFehlern() {
        // With the lock on and no code stored yet, the dialog opens in its set-code form.
        s.sperreAn = true
        zeigen()
        eintragen("Code (4 Ziffern)", "1234")
        eintragen("Code wiederholen", "1243")
        tippen("Code speichern")
        sehen("Die beiden Eingaben stimmen nicht überein.")
        eintragen("Code wiederholen", "1234")
        tippen("Code speichern")
        compose.waitUntil(20_000) { !s.codeFestlegenNoetig }

        sperren()
        code("1234")
        compose.waitUntil(20_000) { !s.gesperrt }

        sperren()
        // Four wrong codes each show the message; the fifth starts the pause, during which even
        // the right code does not unlock.
        repeat(4) { code("0000"); sehen("Der Code stimmt nicht.") }
        code("0000")
        sehen("Zu viele Fehlversuche. Bitte warte 30 Sekunden.")
        code("1234")
        compose.waitForIdle()
        assertTrue(s.gesperrt)
        // Once the pause is over, the right code unlocks in the same activity.
        Thread.sleep(Sperrstand.pauseBis - System.currentTimeMillis() + 100)
        code("1234")
        compose.waitUntil(20_000) { !s.gesperrt }
    }

    @Test
    fun j5CodeVergessenMeldetAbMitHinweisUndGoogleLoesen() {
        // An unsent draft and a Google link are set up so that signing out shows the warning and
        // the option to disconnect Google.
        s.sperreAn = true
        s.codeFestlegen("1234")
        s.entwurfMerken("team_1", """{"text":"Bis morgen"}""")
        s.googleVerbunden = true
        zeigen()
        sperren()
        tippen("Code vergessen")
        // Cancelling keeps the session locked and signed in.
        tippen("Abbrechen")
        compose.waitForIdle()
        assertTrue(s.gesperrt)

        tippen("Code vergessen")
        sehen("Es wartet noch Ungesendetes")
        tippen("Verbindung zu Google Kalender beim Abmelden lösen")
        tippen("Trotzdem abmelden")
        sehen("Adresse des Trägers")
        // After the forced sign-out the server holds no session and has cleared the Google link on
        // id 2.
        compose.waitUntil(20_000) { synchronized(an.server) { an.server.sitzungen.isEmpty() } }
        assertFalse(synchronized(an.server) { an.server.fachkraft(2)!!.optBoolean("google") })
    }

    @Test
    fun j6GesperrtUndAbgemeldetZeigenIhreSeiteUndNeuAnmelden() {
        zeigen()
        // The block only takes effect when the session next asks the server, which tagLaden does
        // here.
        an.server.sperren(Angemeldet.JONAS)
        runBlocking { s.tagLaden() }
        sehen("Dein Zugang ist gesperrt.")
        tippen("Neu anmelden")
        eintragen("E-Mail-Adresse", Angemeldet.JONAS)
        eintragen("Passwort", Angemeldet.PASSWORT.getValue(Angemeldet.JONAS))
        tippen("Anmelden")
        // Signing in again while blocked lands on the blocked page once more.
        sehen("Dein Zugang ist gesperrt.")

        an.server.sperren(Angemeldet.JONAS, false)
        // The fields keep their input, so one tap signs in once the block is lifted.
        tippen("Anmelden")
        sehen("Hauptgerüst")
        an.server.abmelden(Angemeldet.JONAS)
        // A server-side sign-out, found on the next load, shows the signed-out page, and "Neu
        // anmelden" returns to the login form.
        runBlocking { s.tagLaden() }
        sehen("Du wurdest abgemeldet.")
        tippen("Neu anmelden")
        sehen("Adresse des Trägers")
    }
}
