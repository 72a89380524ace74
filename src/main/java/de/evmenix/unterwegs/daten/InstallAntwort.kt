/*
 * Checks a package installer result broadcast and acts on it. Answers for discarded sessions or
 * for a session other than the remembered attempt are dropped, and so are failures when no attempt
 * is remembered. Failures turn the confirmation prompt back on and are recorded. After a success
 * with a receiver, a restart is prepared. Every status except a pending user action goes to the
 * active Aktualisierer; a pending action launches the confirmation intent.
 */
package de.evmenix.unterwegs.daten

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Nimmt die Antwort des Installationsdienstes entgegen.
 */
object InstallAntwort {
 fun verarbeiten(kontext: Context, absicht: Intent, empfaenger: BroadcastReceiver? = null) {
  // A missing extra yields -1, which equals STATUS_PENDING_USER_ACTION, so it follows the
  // confirmation path.
  val status = absicht.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
  // Antworten verworfener Sitzungen werden ignoriert.
  val wartend = Aktualisierer.aktiv
  val sitzung = absicht.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
  if (wartend != null && wartend.istVerworfen(sitzung)) return
  // Nur Antworten zum gemerkten Versuch zählen; ein Erfolg wird immer verarbeitet.
  val prefs = kontext.getSharedPreferences("evmenix_update", Context.MODE_PRIVATE)
  val versuchSitzung = prefs.getInt("versuch_sitzung", 0)
  val versuchGemerkt = prefs.getLong("versuch_ziel", 0) > 0
  // Success is never foreign; with status 1, session 12 and a remembered session 7 the answer is
  // dropped, while session -1 or a remembered 0 never counts as foreign.
  val statusFremd = status != PackageInstaller.STATUS_SUCCESS &&
   sitzung > 0 && versuchSitzung > 0 && sitzung != versuchSitzung
  // Without a remembered target (versuch_ziel at most 0), only a success gets through.
  if (statusFremd || (!versuchGemerkt && status != PackageInstaller.STATUS_SUCCESS)) return
  // Fehlgeschlagen: Rückfrage wieder einschalten und den Fehler merken.
  val dauer = kontext.getSharedPreferences("evmenix_update_dauer", Context.MODE_PRIVATE)
  if (status != PackageInstaller.STATUS_PENDING_USER_ACTION && status != PackageInstaller.STATUS_SUCCESS) {
   dauer.edit().putBoolean("mit_rueckfrage", true).remove("neustart_bis").apply()
   val meldung = absicht.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
   Aktualisierer.fehlerMerken(kontext, "$status ${meldung ?: ""}")
   // Den gescheiterten Versuch vergessen.
   kontext.getSharedPreferences("evmenix_update", Context.MODE_PRIVATE)
    .edit().remove("versuch_ziel").apply()
  }
  // Fertig installiert: Neustart vorbereiten.
  if (status == PackageInstaller.STATUS_SUCCESS && empfaenger != null) {
   Neustart.nachInstallation(kontext.applicationContext, empfaenger)
  }
  if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) Aktualisierer.aktiv?.ergebnis(status)
  // Der Nutzer muss die Installation bestätigen.
  if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
   // Eine stille Installation verlangt trotzdem eine Rückfrage.
   if (absicht.getBooleanExtra("still", false)) {
    dauer.edit().putBoolean("mit_rueckfrage", true).apply()
    Aktualisierer.fehlerMerken(kontext, "rueckfrage_trotz_still")
   }
   (if (Build.VERSION.SDK_INT >= 33) absicht.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    else @Suppress("DEPRECATION") absicht.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { bestaetigung ->
     val aktiv = Aktualisierer.aktiv
     // If there is no active updater, a failed activity start is swallowed by runCatching.
     if (aktiv != null) aktiv.bestaetigungZeigen(kontext.applicationContext, bestaetigung)
     else runCatching { kontext.startActivity(bestaetigung) }
    }
  }
 }
}
