package de.evmenix.unterwegs.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Zwischen Vorhaben und Versenden: prüfen, die Zustimmung einholen, dann senden. */
internal class Absender(
  private val sitzung: Sitzung,
  private val pfad: String,
  private val keinNetz: String,
  private val onFertig: () -> Unit,
) {
  var fehler by mutableStateOf<String?>(null)
  var sendet by mutableStateOf(false)
  var frage by mutableStateOf<String?>(null)
  private var wartet: JSONObject? = null
  // Die Sätze, die [nachricht] für die Marken „kein Netz“ und „Serverfehler“ einsetzt.
  private var texte = keinNetz to "\u0000server"

  /** Der Fehler als Satz für die Seite. */
  val nachricht: String?
    get() = fehler?.let {
      when (it) {
        keinNetz -> texte.first
        "\u0000server" -> texte.second
        else -> it
      }
    }

  /** Prüft und schickt eine Änderung; [nachricht] nennt Fehler mit den beiden Sätzen. */
  suspend fun senden(inhalt: JSONObject, keinNetzSatz: String, serverSatz: String) {
    texte = keinNetzSatz to serverSatz
    terminAendernSeiteSenden(this, inhalt)
  }

  /**
   * Schickt einen neuen Termin in [scope]: mit [rueckfrage] erst nach der Frage, ob außerhalb
   * der Kernzeit eingetragen werden soll, sonst geprüft wie [pruefenUndSchicken].
   */
  fun abschicken(scope: CoroutineScope, inhalt: JSONObject, rueckfrage: Boolean, keinNetzSatz: String, serverSatz: String) {
    texte = keinNetzSatz to serverSatz
    if (rueckfrage) {
      sitzung.kalenderFuer?.let { inhalt.put("fk", it.fk) }
      wartet = inhalt
      frage = sitzung.kontext.getString(R.string.tz_ausserhalb_frage)
    } else scope.launch { terminNeuSeiteSenden(this@Absender, inhalt) }
  }

  /** Schickt zuerst nur zur Prüfung; meldet der Server etwas, wird es als Frage zur Bestätigung gestellt. */
  suspend fun pruefenUndSchicken(inhalt: JSONObject) {
    // die Fachkraft mitgeben, für deren Kalender gesendet wird
    sitzung.kalenderFuer?.let { inhalt.put("fk", it.fk) }
    sendet = true
    fehler = null
    // Sends a copy, so nur_pruefen never reaches the real send of inhalt.
    val ergebnis = sitzung.schicken(pfad, JSONObject(inhalt.toString()).put("nur_pruefen", true))
    ergebnis.onSuccess {
      if (!it.ok) fehler = it.meldung
      else if (it.meldung.isNotBlank()) {
        wartet = inhalt
        frage = it.meldung
      } else schicken(inhalt)
    }
    ergebnis.onFailure { fehler = if (ohneNetz(it)) keinNetz else "\u0000server" }
    sendet = false
  }

  suspend fun bestaetigt() {
    // Does nothing when nothing waits, e.g. after abbrechen or a second call.
    val inhalt = wartet ?: return
    // Cleared before sending, so a repeated confirmation cannot send twice.
    frage = null
    wartet = null
    sendet = true
    schicken(inhalt)
    sendet = false
  }

  fun abbrechen() {
    frage = null
    wartet = null
  }

  private suspend fun schicken(inhalt: JSONObject) {
    val ergebnis = sitzung.schicken(pfad, inhalt)
    ergebnis.onSuccess {
      if (!it.ok) fehler = it.meldung
      else {
        // Tag und Meldung in den Kalender übernehmen, dann neu laden
        inhalt.optString("tag").takeIf { t -> t.isNotEmpty() }?.let { t -> sitzung.kalenderTag = t }
        sitzung.kalenderMeldung = it.meldung
        sitzung.kalenderNeu()
        onFertig()
      }
    }
    ergebnis.onFailure { fehler = if (ohneNetz(it)) keinNetz else "\u0000server" }
  }
}
