package de.evmenix.unterwegs.ui

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.GeburtstagZeile
import de.evmenix.unterwegs.daten.Neuerungen
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Tresor
import de.evmenix.unterwegs.stubs.Traegerserver
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Birthdays (J25), settings (J24), what's new (J26) and sign out (J27), called as their callers call them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // the whole birthday sheet on screen, down to "Senden"
abstract class MenueBasis(email: String) {
    @get:Rule(order = 0) val an = Angemeldet(email)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    val s: Sitzung get() = an.sitzung

    fun zeigen(inhalt: @Composable () -> Unit) = compose.setContent { EvmeNixTheme(inhalt) }

    fun sehen(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun tippen(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    fun <T> stand(was: Traegerserver.() -> T): T = synchronized(an.server) { an.server.was() }
}

class JonasMenueTest : MenueBasis(Angemeldet.JONAS) {

    /** Termine.kt's birthday card and sheet: the sheet closes with the server's word. */
    @Test
    fun j25GratulierenSpeichertDenGlueckwunsch() {
        runBlocking { s.geburtstageLaden() }
        zeigen {
            var zeile by remember { mutableStateOf<GeburtstagZeile?>(null) }
            var meldung by remember { mutableStateOf<String?>(null) }
            Column {
                meldung?.let { Text(it) }
                GeburtstageKarte(s.geburtstage, { zeile = it }, {})
            }
            zeile?.let { GratulierenBlatt(s, it) { m -> zeile = null; meldung = m } }
        }
        sehen("Mira Yilmaz hat heute Geburtstag")
        tippen("Gratulieren")
        tippen("Blumen")
        compose.onNodeWithText("Dein Glückwunsch").performTextInput("Alles Liebe, Mira!")
        tippen("Senden")
        sehen("Dein Glückwunsch ist bei Mira angekommen.")
        sehen("Gratuliert")
        val w = stand { liste("glueckwuensche").last() }
        assertEquals(listOf(2, 3, "blumen", "Alles Liebe, Mira!", false),
            listOf(w.optInt("absender"), w.optInt("an"), w.optString("motiv"), w.optString("text"), w.optBoolean("gesehen")))
    }

    @Test
    fun j25AbgelehnterGlueckwunschLaesstDasBlattMitFehlerOffen() {
        var fertig = false
        // Paul is still waiting for his unlock: the server takes no wish for him.
        zeigen { GratulierenBlatt(s, GeburtstagZeile(4, "Paul Neumann", "Paul", "PN", false, "", false)) { fertig = true } }
        tippen("Senden")
        sehen("Das hat nicht geklappt.")
        assertFalse(fertig)
        assertEquals(2, stand { liste("glueckwuensche").size })
    }

    /** The settings page as the menu opens it: Google disconnect, then connect through the browser. */
    @Test
    fun j24GoogleLoesenUndVerbinden() {
        zeigen { EinstellungenSeite(s, remember { FocusRequester() }, {}, {}) }
        sehen("Verbunden mit jonas.berger@lindenhof.example")
        tippen("Google Kalender")
        compose.onNode(hasText("Verbindung lösen") and hasAnyAncestor(isDialog())).performClick()
        sehen("Mit Google verbinden")
        assertFalse(stand { fachkraft(2)!!.optBoolean("google") })
        assertFalse(s.googleVerbunden)

        tippen("Google Kalender")
        val browser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        sehen("Warte auf die Anmeldung bei Google")
        // The user signs in at Google: the stand-in's start address connects when opened.
        val start = URI(browser.dataString!!)
        URL("http://127.0.0.1:${start.port}${start.path}").readBytes()
        sehen("Verbunden mit jonas.berger@lindenhof.example")
        assertTrue(s.googleVerbunden)
    }

    @Test
    fun j24SperreSchalterAusUndWiederAn() {
        s.codeFestlegen("1234")
        s.sperreAn = true
        zeigen { EinstellungenSeite(s, remember { FocusRequester() }, {}, {}) }
        tippen("App-Sperre")
        assertFalse(s.sperreAn)
        assertFalse(Tresor(an.app).sperreAn)
        assertNull(Tresor(an.app).sperrCode)
        tippen("App-Sperre")
        assertTrue(Tresor(an.app).sperreAn)
        // The code went with the switch: on again, a new one must be set first.
        assertTrue(s.codeFestlegenNoetig)
    }

    /** Hauptgeruest.kt shows NeuerungenFenster(sitzung.neuerungen); its Neuerungen come from the update. */
    @Test
    fun j26NeuerungenEinmalUndNachGesehenNichtMehr() {
        val neu = s.aktualisierer.meineVersion + 1
        // Offered with the update (Aktualisierer), then the updated app starts.
        Neuerungen.merken(an.app, neu, "1.1", JSONArray().put("Geburtstage im Kalender"))
        var n by mutableStateOf(Neuerungen(an.app, neu, geradeInstalliert = true))
        zeigen { NeuerungenFenster(n) }
        sehen("Version 1.1 ist installiert")
        sehen("Geburtstage im Kalender")
        tippen("Alles klar")
        compose.onNodeWithText("Neu in der App").assertDoesNotExist()
        n = Neuerungen(an.app, neu, geradeInstalliert = false) // the next start
        compose.waitForIdle()
        compose.onNodeWithText("Neu in der App").assertDoesNotExist()
    }

    /** The sign-out question as the waiting page and the menu open it. */
    @Test
    fun j27AbmeldenTrotzWartendemUndGoogleLoesen() {
        s.googleVerbunden = true // as the Google row read it: Jonas is connected
        Tresor(an.app).entwurfMerken("termin", "{}")
        val schluessel = Tresor(an.app).schluessel!!
        var offen by mutableStateOf(true)
        zeigen { if (offen) AbmeldenFrage(s) { offen = false } }
        sehen("Es wartet noch Ungesendetes")
        tippen("Verbindung zu Google Kalender beim Abmelden lösen")
        tippen("Trotzdem abmelden")
        assertEquals(Sitzung.Seite.Anmelden, s.seite)
        assertNull(Tresor(an.app).schluessel)
        assertFalse(Tresor(an.app).entwuerfeDa())
        // The POST goes out from the session's main-thread scope: let the (paused) main looper run it.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            stand { schluessel !in sitzungen && !fachkraft(2)!!.optBoolean("google") }
        }
    }
}

/** Mira has her birthday today; Lena's wish waits for her. */
class MiraGeburtstagTest : MenueBasis(Angemeldet.MIRA) {

    /** Hauptgeruest.kt's GeburtstagFenster(sitzung, geburtstagZeigen) on the Termine tab. */
    @Test
    fun j25GrussZeigtNeueWuenscheDankenUndGesehene() {
        runBlocking { s.geburtstageLaden() }
        zeigen { GeburtstagFenster(s, true) }
        sehen("Herzlichen Glückwunsch, Mira!")
        tippen("Glückwünsche ansehen")
        sehen("Alles Gute zum Geburtstag, Mira!")
        tippen("Danke sagen")
        sehen("Du hast Lena gedankt.")
        tippen("Los")
        compose.waitUntil(20_000) { s.glueckwunschFenster == null }
        compose.onNodeWithText("Alles Gute zum Geburtstag, Mira!").assertDoesNotExist()
        compose.waitUntil(20_000) { stand { liste("glueckwuensche").first().optBoolean("gesehen") && fachkraft(3)!!.has("gruss_gesehen") } }
        assertTrue(stand { liste("glueckwuensche").first().optBoolean("gedankt") })

        // Seen: neither greeting nor wish comes back as new; the card's "all wishes" still has it, thanked.
        runBlocking { s.geburtstageLaden() }
        assertTrue(s.geburtstage!!.neu.isEmpty())
        assertNull(s.geburtstage!!.gruss)
        compose.onNodeWithText("Herzlichen Glückwunsch, Mira!").assertDoesNotExist()
        runBlocking { glueckwuenscheLaden(s) }
        sehen("Du hast Lena gedankt.")
    }
}
