package de.evmenix.unterwegs.daten

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Empfängt den Hinweise-Wecker und arbeitet ihn im Hintergrund ab.
 */
class HinweiseEmpfaenger : BroadcastReceiver() {
 override fun onReceive(kontext: Context, absicht: Intent) {
  if (absicht.action != "de.evmenix.unterwegs.HINWEISE_WECKER") return
  // goAsync keeps the broadcast pending after onReceive returns, until finish below.
  val pending = goAsync()
  val ctx = kontext.applicationContext
  CoroutineScope(Dispatchers.IO).launch {
   try {
    // Höchstens 8 Sekunden warten, danach wird der Empfänger freigegeben.
    withTimeoutOrNull(8000) { Hinweise.weckerKlingelt(ctx!!) }
   } finally {
    // In finally, so the broadcast is released even on timeout or an exception.
    pending.finish()
   }
  }
 }
}
