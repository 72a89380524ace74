/*
 * Robolectric tests for the location-sharing screens against the test server the login rule
 * starts: the map of who shares, the sharing switch with its permission and network outcomes, the
 * background run from alarm to foreground service to server report, and re-arming after boot. The
 * helpers read shared state from both sides: the server's stored choice for fk 2 (the signed-in
 * user's entry, which the tests check after each toggle) is read under the server's lock, and
 * scheduled alarms are read through the AlarmManager shadow. Each test that uses the switch calls
 * einstellungen first, grants permissions first where it needs them, and then calls anschalten or
 * taps the switch.
 */
package de.evmenix.unterwegs.ui

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.StandortDienst
import de.evmenix.unterwegs.daten.StandortTeilen
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager

/** Wo ist wer (J22): Karte, Einstellungen, Teilen im Hintergrund; Neustart nach dem Hochfahren (J31). */
@RunWith(RobolectricTestRunner::class)
class WoIstWerTest {
    /**
     * Order 0 makes the login rule the outer one, so its session and server exist before the
     * compose rule sets any content.
     */
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter rather than a stored value, so each use reads the shadow's current alarm list.
     */
    private val wecker get() = shadowOf(an.app.getSystemService(AlarmManager::class.java))
    /**
     * Matches alarms by the action of the intent saved in each PendingIntent and is true if any
     * scheduled alarm carries that action.
     */
    private fun geplant(aktion: String) = wecker.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == aktion }
    /**
     * optJSONObject gives null when the server has stored no choice for that fk, which
     * ohneErlaubnisErstFragen relies on after "Nicht jetzt".
     */
    private fun wahl(fk: Int) = synchronized(an.server) { an.server.daten.getJSONObject("standort").getJSONObject("wahl").optJSONObject("$fk") }

    private fun einstellungen() {
        compose.setContent { EvmeNixTheme { WoIstWerEinstellungenSeite(an.sitzung, PaddingValues()) } }
        // The switch label appears only after the page has loaded, so every later tap waits here
        // for up to 20 s.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Meinen Standort teilen").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun erlauben(vararg welche: String) = shadowOf(an.app).grantPermissions(*welche)

    /** Schaltet das Teilen an und wartet, bis der Schalter an ist und der Wecker steht. */
    private fun anschalten() {
        // The wait needs both the switch shown as on and the alarm scheduled, because the switch
        // can turn on before the alarm is armed.
        compose.onNodeWithText("Meinen Standort teilen").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Meinen Standort teilen") and isOn()).fetchSemanticsNodes().isNotEmpty() &&
                geplant("de.evmenix.unterwegs.STANDORT_WECKER")
        }
        assertTrue(wahl(2)!!.getBoolean("teilen"))
    }

    @Test
    fun karteZeigtWerTeiltUndMerktDenBlick() {
        compose.setContent { EvmeNixTheme { WoIstWerSeite(an.sitzung, PaddingValues()) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Lena Hartmann · vor 4 Min.").fetchSemanticsNodes().isNotEmpty() }
        // Ein Tipp auf Mira fährt die Karte zu ihr.
        compose.onNodeWithText("Mira Yilmaz · vor 25 Min.").performClick()
        // Advances the main looper by one second, so the map's move to Mira runs before its centre
        // and zoom are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The osmdroid map sits inside the Compose tree as a classic View, so it is found by
        // walking the activity's view hierarchy.
        val karte = karteIn(compose.activity.window.decorView)!!
        assertEquals(52.5163, karte.mapCenter.latitude, 1e-4)
        assertEquals(13.3777, karte.mapCenter.longitude, 1e-4)
        assertEquals(16.0, karte.zoomLevelDouble, 0.01)
        // Der Blick auf die Karte ist gemerkt: Lena sieht, dass Jonas nachgesehen hat.
        val lena = synchronized(an.server) { an.server.daten.getJSONObject("standort").getJSONObject("angesehen").getJSONArray("1") }
        // Opening the map is recorded on the server under key "1", and its first entry names the
        // viewer.
        assertEquals("Jonas Berger", lena.getJSONObject(0).getString("name"))
    }

    @Test
    fun teilenAnDannMeldetDerWeckerDenStandort() {
        erlauben(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val lm = shadowOf(an.app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5190; longitude = 13.4010; accuracy = 8f
            // Both timestamps are set to now, so the simulated fix carries current times.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        einstellungen()
        anschalten()

        // Der Wecker klingelt: Empfänger → Vordergrunddienst (Anzeige 20) → Meldung an den Server.
        wecker.fireAlarm(wecker.peekNextScheduledAlarm()!!)
        // Right after firing, the one-shot alarm is gone until the background run schedules the
        // next one.
        assertFalse(geplant("de.evmenix.unterwegs.STANDORT_WECKER"))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(an.app).nextStartedService
        assertEquals(StandortDienst::class.java.name, start.component!!.className)
        // Robolectric only records started services, so the service is built and started by hand
        // from the captured intent.
        val dienst = Robolectric.buildService(StandortDienst::class.java, start).create().startCommand(0, 1).get()
        assertEquals(20, shadowOf(dienst).lastForegroundNotificationId)
        // Der Lauf ist zu Ende, wenn die Wachhaltung frei ist; danach steht der nächste Wecker.
        warten { ShadowPowerManager.getLatestWakeLock()?.isHeld?.not()?.takeIf { it } }
        warten { geplant("de.evmenix.unterwegs.STANDORT_WECKER").takeIf { it } }
        // The fix from the test setup is read back through the session, which shows that the
        // report reached the server.
        val jonas = runBlocking { an.sitzung.standort() }.getOrThrow().personen.first { it.ich }
        assertEquals(52.5190, jonas.lat, 1e-6)
        assertEquals(13.4010, jonas.lng, 1e-6)
    }

    @Test
    fun teilenAusHaeltWeckerUndDienstAn() {
        erlauben(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        einstellungen()
        anschalten()
        // Clears the stopped services recorded so far, so the check below sees only the stop
        // caused by switching off.
        while (shadowOf(an.app).nextStoppedService != null) Unit
        compose.onNodeWithText("Meinen Standort teilen").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Du teilst deinen Standort jetzt nicht mehr.").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(wahl(2)!!.getBoolean("teilen"))
        assertFalse(StandortTeilen.teilt(an.app))
        assertFalse(geplant("de.evmenix.unterwegs.STANDORT_WECKER"))
        assertEquals(StandortDienst::class.java.name, shadowOf(an.app).nextStoppedService.component!!.className)
    }

    @Test
    fun ohneErlaubnisErstFragen() {
        einstellungen()
        compose.onNodeWithText("Meinen Standort teilen").performClick()
        compose.onNodeWithText("Standort erlauben?").assertExists()
        compose.onNodeWithText("Nicht jetzt").performClick()
        // Declining the permission dialog stores no choice on the server.
        assertNull(wahl(2))
        // Ohne Hintergrund-Erlaubnis: auf Wunsch nur bei geöffneter App teilen.
        erlauben(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Meinen Standort teilen").performClick()
        // With only the fine-location permission granted, the dialog offers the settings and
        // sharing only while the app is open.
        compose.onNodeWithText("Einstellungen öffnen").assertExists()
        compose.onNodeWithText("Nur bei geöffneter App").performClick()
        // The foreground-only option still stores teilen = true on the server.
        compose.waitUntil(20_000) { wahl(2)?.optBoolean("teilen") == true }
    }

    @Test
    fun ohneNetzNichtAngekommen() {
        erlauben(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        einstellungen()
        // The server is stopped before the tap, so the request fails and sharing must stay off on
        // the device.
        an.server.stop()
        compose.onNodeWithText("Meinen Standort teilen").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Nicht angekommen, kein Netz. Bitte später noch einmal versuchen.").fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(StandortTeilen.teilt(an.app))
    }

    @Test
    fun hochfahrenStelltTeilenUndHinweiseNeu() {
        // The shadow is told that exact alarms may be scheduled, so scheduling is not refused
        // here.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        StandortTeilen.wahlMerken(an.app, true)
        // Nach dem Hochfahren sind alle Wecker fort.
        wecker.scheduledAlarms.forEach { an.app.getSystemService(AlarmManager::class.java).cancel(it.operation!!); it.operation!!.cancel() }
        assertTrue(wecker.scheduledAlarms.isEmpty())
        // setPackage limits the broadcast to this app's receivers.
        an.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(an.app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(geplant("de.evmenix.unterwegs.STANDORT_WECKER"))
        // Besides the location alarm, booting must also schedule an alarm aimed at a receiver
        // whose class name ends in HinweiseEmpfaenger.
        assertTrue(wecker.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component!!.className.endsWith("HinweiseEmpfaenger") })
    }

    /**
     * Depth-first search that returns the first MapView found, or null if the tree has none.
     */
    private fun karteIn(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { karteIn(g.getChildAt(it)) } }

    /** Wartet, bis [wert] etwas liefert; der Hauptfaden läuft derweil weiter. */
    private fun <T> warten(wert: () -> T?): T {
        // At most 200 rounds of 25 ms sleep, about 5 s plus idle time; each round first runs the
        // main looper's pending work so that work posted by background threads is handled.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            wert()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nichts gekommen")
    }
}
