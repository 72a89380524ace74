package de.evmenix.unterwegs.daten

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import de.evmenix.unterwegs.R
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Standort im Hintergrund teilen: ein Wecker weckt alle [INTERVALL_MS] den [StandortDienst],
 * der den Standort einmal an den Server meldet (POST `standort/wahl` mit `lat`, `lng`, `genau`).
 * Der Server antwortet mit der Standortlage; sie sagt, ob es weitergeht, bis später ruht oder endet.
 */
object StandortTeilen {

    /** Wie es nach einer Meldung weitergeht. */
    enum class Ausgang { Weiter, Ruhen, Ende }

    private const val ABLAGE = "evmenix_standort"
    private const val KANAL = "evmenix-standort"
    private const val NR_WECKER = 40
    private const val NR_AUS = 41
    private const val ACTION_WECKER = "de.evmenix.unterwegs.STANDORT_WECKER"
    private const val ACTION_AUS = "de.evmenix.unterwegs.STANDORT_AUS"
    private const val INTERVALL_MS = 10 * 60 * 1000L
    private const val RUHE_MS = 60 * 60 * 1000L

    /** Ob auf diesem Gerät das Teilen gewählt ist. */
    fun teilt(k: Context): Boolean =
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).getBoolean("teilen", false)

    /** Merkt die Wahl; an plant die nächste Meldung, aus hält alles an. */
    fun wahlMerken(k: Context, an: Boolean) {
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().putBoolean("teilen", an).apply()
        if (an) planen(k) else anhalten(k)
    }

    /** Stellt den Wecker für die nächste Meldung, wenn geteilt wird und noch keiner steht. */
    fun planen(k: Context) {
        if (!teilt(k)) return
        if (wecker(k, nurPruefen = true) != null) return
        stellen(k, INTERVALL_MS)
    }

    /** Außerhalb der Zeiten: erst nach [RUHE_MS] wieder nachsehen. */
    fun ruhen(k: Context) {
        if (!teilt(k)) return
        stellen(k, RUHE_MS)
    }

    private fun stellen(k: Context, inMs: Long) {
        val absicht = wecker(k) ?: return
        k.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + inMs, absicht,
        )
    }

    private fun wecker(k: Context, nurPruefen: Boolean = false): PendingIntent? =
        PendingIntent.getBroadcast(
            k, NR_WECKER,
            Intent(k, StandortEmpfaenger::class.java).setAction(ACTION_WECKER),
            PendingIntent.FLAG_IMMUTABLE or
                if (nurPruefen) PendingIntent.FLAG_NO_CREATE else PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Der Wecker hat geklingelt: den Dienst für eine Meldung starten. */
    fun weckerKlingelt(k: Context) {
        wecker(k, nurPruefen = true)?.cancel()
        if (!teilt(k) || Tresor(k).schluessel == null) return
        runCatching { ContextCompat.startForegroundService(k, Intent(k, StandortDienst::class.java)) }
            // Ohne Erlaubnis für einen Vordergrunddienst: später noch einmal.
            .onFailure { planen(k) }
    }

    /** Aus der Anzeige ausgeschaltet: hier anhalten und dem Server die Wahl melden. */
    fun ausschalten(k: Context) {
        wahlMerken(k, false)
        val tresor = Tresor(k)
        val schluessel = tresor.schluessel ?: return
        CoroutineScope(Dispatchers.IO).launch {
            verbindung(k, tresor).post("standort/wahl", schluessel, JSONObject().put("teilen", false))
        }
    }

    /** Beim Abmelden: anhalten und alles Gemerkte vergessen. */
    fun beenden(k: Context) {
        anhalten(k)
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Nach dem Hochfahren gehen Wecker verloren: neu stellen, wenn geteilt wird. */
    fun neuStarten(k: Context) {
        if (Tresor(k).schluessel == null) return
        planen(k)
    }

    private fun anhalten(k: Context) {
        wecker(k, nurPruefen = true)?.let {
            k.getSystemService(AlarmManager::class.java)?.cancel(it)
            it.cancel()
        }
        k.stopService(Intent(k, StandortDienst::class.java))
    }

    /** Die Anzeige des Vordergrunddienstes, mit einem Knopf zum Ausschalten. */
    fun anzeige(k: Context): Notification {
        val kanal = NotificationChannel(KANAL, k.getString(R.string.wo_kanal_teilen), NotificationManager.IMPORTANCE_LOW)
        kanal.description = k.getString(R.string.wo_kanal_teilen_text)
        k.getSystemService(NotificationManager::class.java)?.createNotificationChannel(kanal)
        val aus = PendingIntent.getBroadcast(
            k, NR_AUS, Intent(k, StandortEmpfaenger::class.java).setAction(ACTION_AUS),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(k, KANAL)
            .setSmallIcon(R.drawable.ic_globus)
            .setContentTitle(k.getString(R.string.wo_anzeige_titel))
            .setContentText(k.getString(R.string.wo_anzeige_text))
            .setOngoing(true)
            .addAction(0, k.getString(R.string.wo_ausschalten), aus)
            .build()
    }

    /** Meldet den Standort einmal; die Antwort sagt, wie es weitergeht. */
    suspend fun imHintergrundMelden(k: Context): Ausgang {
        val tresor = Tresor(k)
        val schluessel = tresor.schluessel ?: return Ausgang.Ende
        if (!teilt(k)) return Ausgang.Ende
        if (ContextCompat.checkSelfPermission(k, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(k, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            wahlMerken(k, false)
            return Ausgang.Ende
        }
        // Ohne frischen Standort wird später noch einmal versucht.
        val ort = standortHolen(k) ?: return Ausgang.Weiter
        val inhalt = JSONObject().put("lat", ort.latitude).put("lng", ort.longitude)
            .put("genau", ort.accuracy.toDouble())
        return when (val antwort = verbindung(k, tresor).post("standort/wahl", schluessel, inhalt)) {
            is Verbindung.Antwort.Fehler -> when (antwort.wort) {
                "kein_netz", "adresse" -> Ausgang.Weiter
                else -> { wahlMerken(k, false); Ausgang.Ende }
            }
            is Verbindung.Antwort.Ok -> {
                val lage = standortlageAus(antwort.json)
                when {
                    !lage.teilen || lage.grund == "aus" -> { wahlMerken(k, false); Ausgang.Ende }
                    lage.grund == "zeit" -> Ausgang.Ruhen
                    else -> Ausgang.Weiter
                }
            }
        }
    }

    @Suppress("MissingPermission")
    private suspend fun standortHolen(k: Context): Location? {
        val lm = k.getSystemService(LocationManager::class.java) ?: return null
        val anbieter = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        val frisch = withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Location?> { weiter ->
                LocationManagerCompat.getCurrentLocation(lm, anbieter, null as android.os.CancellationSignal?,
                    ContextCompat.getMainExecutor(k)) { weiter.resume(it) }
            }
        }
        return frisch ?: runCatching { lm.getLastKnownLocation(anbieter) }.getOrNull()
    }

    private fun verbindung(k: Context, tresor: Tresor) =
        Verbindung(tresor.adresse, k.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
}
