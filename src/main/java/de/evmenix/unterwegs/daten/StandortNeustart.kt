package de.evmenix.unterwegs.daten

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Startet Standortteilen und Hinweise nach dem Hochfahren oder einem App-Update neu; nach
 * einem Update folgt zusätzlich [Neustart.nachInstallation].
 */
class StandortNeustart : BroadcastReceiver() {

    override fun onReceive(kontext: Context, absicht: Intent) {
        // Other actions do nothing here.
        if (absicht.action == Intent.ACTION_BOOT_COMPLETED || absicht.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            StandortTeilen.neuStarten(kontext.applicationContext)
            Hinweise.neuStarten(kontext.applicationContext)
        }
        if (absicht.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // After an update, both restarts happen first, then nachInstallation, which is passed
            // the receiver itself.
            Neustart.nachInstallation(kontext.applicationContext, this)
        }
    }
}
