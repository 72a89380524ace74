/*
 * Android broadcast receiver that passes every received intent, with its context and the receiver
 * itself, to InstallAntwort.verarbeiten.
 */
package de.evmenix.unterwegs.daten

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reicht eingehende Installations-Rückmeldungen an [InstallAntwort] weiter. */
class InstallEmpfaenger : BroadcastReceiver() {
    override fun onReceive(kontext: Context, absicht: Intent) {
        InstallAntwort.verarbeiten(kontext, absicht, this)
    }
}
