/*
 * Checks the app's background work without any UI: the Hinweise worker and its scheduling, and the
 * Aktualisierer's check, download, signature test and installation. The worker runs directly
 * through TestListenableWorkerBuilder with LocalDateTime.now() stubbed by abfrage, and its
 * notifications are read through Robolectric's NotificationManager shadow. The update tests first
 * register signatures in the package manager shadow with gleichSigniert and edit the server's
 * version object with version; warte then pumps the main looper until the Aktualisierer reaches
 * the awaited state. The server's "abrufe" and "fehler" arrays, read from the same object version
 * returns, show which requests the app made.
 */
package de.evmenix.unterwegs.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.MainActivity
import de.evmenix.unterwegs.daten.Aktualisierer
import de.evmenix.unterwegs.daten.Hinweise
import de.evmenix.unterwegs.daten.HinweiseEmpfaenger
import de.evmenix.unterwegs.daten.InstallEmpfaenger
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager

/** J29 (Hinweise: worker, alarm, notifications and their page) and J30 (Aktualisierer: check, resumable download, installer session, its answer). */
@RunWith(RobolectricTestRunner::class)
class HintergrundTest {
    /**
     * Only the sign-in rule; no compose rule is needed.
     */
    @get:Rule val an = Angemeldet()

    /**
     * Fetched anew on each access, so it always reads the current notifications.
     */
    private val mitteilungen get() = shadowOf(an.app.getSystemService(NotificationManager::class.java))

    /** Runs the Hinweise worker as WorkManager does, with the clock at [um] (notices go out Monday to Friday, 8 to 20). */
    private fun abfrage(um: LocalDateTime) = mockStatic(LocalDateTime::class.java, CALLS_REAL_METHODS).use { uhr ->
        uhr.`when`<LocalDateTime> { LocalDateTime.now() }.thenReturn(um)
        // The stub is active only inside use; every run must report success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<Hinweise.Abfrage>(an.app).build().doWork() })
    }

    /**
     * Notifications are identified by their title text.
     */
    private fun titel(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun abfrageMeldetNeueTeamNachrichtUndAntragMitSeiteUndPlanenStelltArbeitUndWecker() {
        // Without this permission no notification could be posted.
        shadowOf(an.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A first run without any change on the server posts nothing.
        abfrage(MITTWOCH)
        assertTrue(mitteilungen.allNotifications.isEmpty())
        // Adds a new team message and approves an application under the server's lock, so the next
        // run has something to report.
        synchronized(an.server) {
            an.server.liste("teamgespraeche").first { it.optString("schluessel") == "d-1-2" }.getJSONArray("nachrichten")
                .put(JSONObject("""{"id": 99, "von": 1, "text": "Übernimmst du morgen?", "gelesen": [1]}"""))
            an.server.liste("antraege").first { it.optInt("id") == 1 }.put("stand", "genehmigt")
        }
        // Saturday: nothing is shown and nothing counts as seen; Monday morning it is shown.
        abfrage(MITTWOCH.plusDays(3))
        assertTrue(mitteilungen.allNotifications.isEmpty())
        abfrage(MITTWOCH.plusDays(5))
        // Each kind of notice has its own notification id.
        val team = mitteilungen.getNotification(3)
        assertEquals("2 Nachrichten im Team", titel(team))
        assertEquals("evmenix-nachrichten", team.channelId)
        // Tapping the notice opens MainActivity.
        assertEquals(ComponentName(an.app, MainActivity::class.java), shadowOf(team.contentIntent).savedIntent.component)
        val antrag = mitteilungen.getNotification(5)
        assertEquals("Antrag genehmigt", titel(antrag))
        // The application notice asks MainActivity to open the absence page.
        assertEquals("abwesenheit", shadowOf(antrag.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_SEITE))
        assertEquals(2, mitteilungen.allNotifications.size)

        // Allows exact alarms, so planen can set its alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Hinweise.planen(an.app)
        // Scheduled as unique periodic work repeating every 15 minutes, 900000 ms.
        val plan = WorkManager.getInstance(an.app).getWorkInfosForUniqueWork("evmenix-hinweise").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, plan.state)
        assertEquals(15 * 60_000L, plan.periodicityInfo!!.repeatIntervalMillis)
        // The single alarm's PendingIntent targets HinweiseEmpfaenger with the wake-up action.
        val wecker = shadowOf(shadowOf(an.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation).savedIntent
        assertEquals(ComponentName(an.app, HinweiseEmpfaenger::class.java), wecker.component)
        assertEquals("de.evmenix.unterwegs.HINWEISE_WECKER", wecker.action)
    }

    /** The platform's package parser and signatures: this app is signed with 0a0b0c, the downloaded package with [zeichen]. */
    private fun gleichSigniert(zeichen: String = "0a0b0c") {
        val pm = shadowOf(an.app.packageManager)
        // Builds a SigningInfo through Robolectric and gives it exactly one signature.
        fun signiert(hex: String) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
        // The installed app's own signature, which the downloaded package is compared against.
        pm.getInternalMutablePackageInfo(an.app.packageName).signingInfo = signiert("0a0b0c")
        // Registers package info for the download's file path, so parsing the archive yields this
        // package name and the given signature.
        pm.setPackageArchiveInfo(File(an.app.filesDir, "aktualisierung.teil").path,
            PackageInfo().apply { packageName = an.app.packageName; signingInfo = signiert(zeichen) })
        // Lets the app request installs, so installing is not blocked.
        pm.setCanRequestPackageInstalls(true)
    }

    /**
     * Polls every 5 ms for up to 20 seconds, idling the main looper each round so work posted
     * there can run; on timeout it fails with the current state.
     */
    private fun warte(bis: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bis()) {
            check(System.currentTimeMillis() < ende) { "Zustand: ${an.sitzung.aktualisierer.zustand}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Edits the server's version object in place and returns it, so the test can later read what
     * the server recorded in it.
     */
    private fun version(neu: Int, vararg paar: Pair<String, Any>) = synchronized(an.server) {
        val v = an.server.daten.getJSONObject("version").put("version", neu).put("name", "1.1")
        paar.forEach { (k, w) -> v.put(k, w) }
        v
    }

    @Test
    fun neueFassungWirdNachAbrissFortgesetztGeladenInstalliertUndDerErfolgGemeldet() {
        shadowOf(an.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        gleichSigniert()
        // With "abbrechen_nach" set to 1000, the first download is cut off at that point.
        val v = version(2, "neu" to JSONArray().put("Hinweise zur neuen Fassung"), "abbrechen_nach" to 1000)
        val akt = an.sitzung.aktualisierer
        an.sitzung.aktualisierungPruefen(beimOeffnen = true)
        warte { akt.zustand is Aktualisierer.Zustand.Fehler }
        assertEquals("unterbrochen", (akt.zustand as Aktualisierer.Zustand.Fehler).wort)
        // The retry resumes the download, so the server records fetches starting at 0 and then at
        // 1000.
        akt.nochEinmal()
        warte { akt.zustand == Aktualisierer.Zustand.Bereit }
        assertEquals("[0,1000]", synchronized(an.server) { v.getJSONArray("abrufe").toString() })

        // Installing opens exactly one installer session for this app's package.
        akt.installieren()
        val sitzung = an.app.packageManager.packageInstaller.allSessions.single()
        assertEquals(an.app.packageName, sitzung.appPackageName)
        // The commit's answer is a broadcast to InstallEmpfaenger with the ANTWORT action.
        val antwort = shadowOf(an.app).broadcastIntents.single()
        assertEquals(ComponentName(an.app, InstallEmpfaenger::class.java), antwort.component)
        assertEquals(Aktualisierer.ANTWORT, antwort.action)
        // Robolectric's installer answers the commit at once, without a status (read as "waiting for the
        // user"); the platform's success follows.
        an.app.sendBroadcast(Intent(antwort).putExtra(PackageInstaller.EXTRA_SESSION_ID, sitzung.sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The success answer leads to the Installiert state and one "Update installiert"
        // notification.
        warte { mitteilungen.allNotifications.isNotEmpty() }
        assertEquals(Aktualisierer.Zustand.Installiert, akt.zustand)
        assertEquals("Update installiert", titel(mitteilungen.allNotifications.single()))
    }

    @Test
    fun fremdSigniertesPaketKommtNichtInDenInstallerUndSeinFehlerGehtBeimNaechstenOeffnenAnDenServer() {
        // The downloaded package carries a different signature than the installed app.
        gleichSigniert(zeichen = "0d0e0f")
        val v = version(2)
        val akt = an.sitzung.aktualisierer
        an.sitzung.aktualisierungPruefen(beimOeffnen = true)
        warte { akt.zustand is Aktualisierer.Zustand.Fehler }
        // The signature check fails with the word "signatur", and no installer session is opened.
        assertEquals(Aktualisierer.Zustand.Fehler("signatur"), akt.zustand)
        assertTrue(an.app.packageManager.packageInstaller.allSessions.isEmpty())
        // Within six hours only opening the app asks again; that question carries the error.
        an.sitzung.aktualisierungPruefen(beimOeffnen = false)
        // After idling, the state is unchanged: a check not caused by opening the app does nothing
        // within six hours.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Aktualisierer.Zustand.Fehler("signatur"), akt.zustand)
        an.sitzung.aktualisierungPruefen(beimOeffnen = true)
        // Opening the app fetches again; the server records a second fetch.
        warte { synchronized(an.server) { v.getJSONArray("abrufe").length() == 2 } && akt.zustand is Aktualisierer.Zustand.Fehler }
        // The failure reaches the server as the error word followed by the offered version, 2.
        assertEquals("[\"signatur 2\"]", synchronized(an.server) { v.getJSONArray("fehler").toString() })
    }

    /**
     * MITTWOCH is the base time; abfrage shifts it by whole days to reach the weekend and the next
     * Monday.
     */
    companion object {
        /** A Wednesday, 10:00. */
        val MITTWOCH: LocalDateTime = LocalDateTime.of(2026, 12, 2, 10, 0)
    }
}
