package de.evmenix.unterwegs.daten

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Der Standort-Wecker meldet sich bei [StandortTeilen]; jede andere Aktion schaltet das
 * Standortteilen aus.
 */
class StandortEmpfaenger : BroadcastReceiver() {

    override fun onReceive(kontext: Context, absicht: Intent) {
        // Any other action, including a missing one, switches sharing off and never leads to a
        // report.
        when (absicht.action) {
            "de.evmenix.unterwegs.STANDORT_WECKER" -> StandortTeilen.weckerKlingelt(kontext.applicationContext)
            else -> StandortTeilen.ausschalten(kontext.applicationContext)
        }
    }
}
