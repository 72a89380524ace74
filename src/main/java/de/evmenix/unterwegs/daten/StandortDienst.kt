/*
 * Runs the background location report as a foreground service. Each start command promotes the
 * service to the foreground, using the location type on Android Q and later, and then launches at
 * most one report coroutine. That coroutine holds a partial wake lock while
 * StandortTeilen.imHintergrundMelden runs. It then switches to the main thread to reschedule, rest
 * or stop, depending on the outcome.
 */
package de.evmenix.unterwegs.daten

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vordergrunddienst hinter „Standort teilen": meldet den Standort einmal im Hintergrund und
 * plant danach je nach Ausgang neu, ruht oder beendet sich.
 */
class StandortDienst : Service() {

    /**
     * SupervisorJob keeps one failed report from cancelling the whole scope, so later start
     * commands can still launch.
     */
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running report, checked so that repeated start commands never overlap.
     */
    private var lauf: Job? = null

    override fun onBind(absicht: Intent?): IBinder? = null

    override fun onStartCommand(absicht: Intent?, flags: Int, startId: Int): Int {
        try {
            ServiceCompat.startForeground(
                this, 20, StandortTeilen.anzeige(applicationContext),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
        } catch (e: Exception) {
            // Vordergrund nicht erlaubt: aufhören und später neu planen
            stopSelf()
            StandortTeilen.planen(applicationContext)
            return START_NOT_STICKY
        }
        // läuft noch eine Meldung, keine zweite starten
        if (lauf?.isActive == true) return START_NOT_STICKY
        lauf = bereich.launch {
            // hält die CPU höchstens eine Minute wach
            val schloss = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evmenix:standort")
            // The 60-second timeout releases the lock by itself if the report hangs. The finally
            // block releases it sooner when the report ends or throws.
            schloss.acquire(60_000)
            try {
                val ausgang = StandortTeilen.imHintergrundMelden(applicationContext)
                // Only Ende stops the service here.
                withContext(Dispatchers.Main) {
                    when (ausgang) {
                        StandortTeilen.Ausgang.Weiter -> StandortTeilen.planen(applicationContext)
                        StandortTeilen.Ausgang.Ruhen -> StandortTeilen.ruhen(applicationContext)
                        StandortTeilen.Ausgang.Ende -> stopSelf()
                    }
                }
            } finally {
                if (schloss.isHeld) schloss.release()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope stops an unfinished report, and its finally block still releases
        // the wake lock.
        bereich.cancel()
        super.onDestroy()
    }
}
