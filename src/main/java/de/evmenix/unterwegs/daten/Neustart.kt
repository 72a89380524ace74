package de.evmenix.unterwegs.daten

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.evmenix.unterwegs.R

/**
 * Nach einer Installation durch den [Aktualisierer]: die App wieder öffnen. Gilt nur, solange
 * der Versuch frisch ist (`neustart_bis`); der erste Aufruf verbraucht ihn, so dass die
 * Installer-Antwort und MY_PACKAGE_REPLACED nicht zweimal öffnen.
 */
object Neustart {

    private const val NR_NEU = 51

    fun nachInstallation(kontext: Context, @Suppress("UNUSED_PARAMETER") empfaenger: BroadcastReceiver) {
        val dauer = kontext.getSharedPreferences(Aktualisierer.DAUER, Context.MODE_PRIVATE)
        val bis = dauer.getLong("neustart_bis", 0L)
        if (bis == 0L) return
        dauer.edit().remove("neustart_bis").apply()
        if (bis < System.currentTimeMillis()) return
        val start = kontext.packageManager.getLaunchIntentForPackage(kontext.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
        // Aus dem Hintergrund darf ein Empfänger meist keine Activity starten: dann öffnet die
        // Benachrichtigung die App.
        val gestartet = runCatching { kontext.startActivity(start) }.isSuccess
        val kanal = NotificationChannel(
            Aktualisierer.KANAL, kontext.getString(R.string.nv_kanal), NotificationManager.IMPORTANCE_HIGH,
        )
        kanal.description = kontext.getString(R.string.nv_kanal_text)
        kontext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(kanal)
        val hinweis = NotificationCompat.Builder(kontext, Aktualisierer.KANAL)
            .setSmallIcon(R.drawable.ic_hinweis)
            .setContentTitle(kontext.getString(R.string.nv_installiert))
            .setContentText(kontext.getString(R.string.nv_installiert_neu))
            .setContentIntent(
                PendingIntent.getActivity(
                    kontext, NR_NEU, start, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .setTimeoutAfter(if (gestartet) 60_000 else 0)
            .build()
        runCatching { NotificationManagerCompat.from(kontext).notify(NR_NEU, hinweis) }
    }
}
