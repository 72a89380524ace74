/*
 * Helpers for a single appointment page in Compose. Each dialog (delete question, the "doch nicht"
 * note, the today question) is driven by a MutableState<Boolean> that the caller owns and passes
 * in. Click handlers either wrap the Termin in a TerminAendern request for onAendern, pick a
 * DokuSeite for onDoku, or build an Intent. Confirm buttons always clear their dialog flag first
 * and only then launch the network coroutine, so the dialog is gone before any result or message
 * arrives. kalenderVonFachkraftOeffnen writes Sitzung fields before calling zurueck, so the next
 * screen reads the new calendar target.
 */
package de.evmenix.unterwegs.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Termin

import java.time.LocalDate


import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal fun terminSeiteLambda119Lambda118() {}

/**
 * Each of these wrappers reads or writes exactly one MutableState; a write makes Compose recompose
 * every reader of that state, which is how the dialogs below open and close.
 */
private fun loeschenLesen(loeschen: MutableState<Boolean>): Boolean = loeschen.value
private fun frageSetzen(frage: MutableState<Boolean>, value: Boolean) {
  frage.value = value
}
private fun loeschenFrageLesen(loeschenFrage: MutableState<Boolean>): Boolean = loeschenFrage.value
private fun loeschenFrageSetzen(loeschenFrage: MutableState<Boolean>, value: Boolean) {
  loeschenFrage.value = value
}
private fun verweisLesen(verweis: MutableState<String?>): String? = verweis.value
private fun verweisSetzen(verweis: MutableState<String?>, value: String?) {
  verweis.value = value
}
private fun notizLesen(notiz: MutableState<Boolean>): Boolean = notiz.value
private fun notizSetzen(notiz: MutableState<Boolean>, value: Boolean) {
  notiz.value = value
}
private fun kindWahlLesen(kindWahl: MutableState<String?>): String? = kindWahl.value
private fun kindWahlSetzen(kindWahl: MutableState<String?>, value: String?) {
  kindWahl.value = value
}

/** Die Koroutine des Löschens: schickt und geht bei Erfolg zurück ([schickenUndZurueck]). */
private fun loeschenKoroutine(
  sitzung: Sitzung, pfad: String, daten: JSONObject, zurueck: () -> Unit,
  loeschenMeldung: MutableState<String?>, keinNetz: String?, serverFehler: String,
): suspend CoroutineScope.() -> Unit = {
  schickenUndZurueck(sitzung, pfad, daten, zurueck, loeschenMeldung, keinNetz.orEmpty(), serverFehler)
}

/** Die Koroutine von „doch nicht“: gibt die Vertretung zurück ([dochNichtUndZurueck]). */
private fun dochNichtKoroutine(
  sitzung: Sitzung, spf: Boolean, termin: Termin, umgangNr: Int, zurueck: () -> Unit,
  vertretungMeldung: MutableState<String?>, keinNetz: String?, serverFehler: String,
): suspend CoroutineScope.() -> Unit = {
  dochNichtUndZurueck(sitzung, spf, termin, umgangNr, zurueck, vertretungMeldung, keinNetz.orEmpty(), serverFehler)
}
/**
 * Builds the same Hinweis request as the handler below, so both entry points lead to one change
 * screen.
 */
internal fun terminSeiteLambda169Lambda165Lambda139Lambda138(
  onAendern: (TerminAendern) -> Unit,
  termin: Termin,
) {
  onAendern(TerminAendern(termin, TerminAendern.Was.Hinweis))
}

internal fun terminSeiteLambda169Lambda165Lambda141Lambda140(it: SemanticsPropertyReceiver) {
}

internal fun terminSeiteLambda169Lambda165Lambda144Lambda143(
  onAendern: (TerminAendern) -> Unit,
  termin: Termin,
) {
  onAendern(TerminAendern(termin, TerminAendern.Was.Hinweis))
}

internal fun anschriftSuchen(
  context: Context,
  anschrift: String,
) {
  // Uri.encode keeps spaces, commas and similar characters in the address from breaking the geo
  // query string.
  oeffnen(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(anschrift)}")))
}

internal fun nummerWaehlen(
  context: Context,
  telefon: String,
) {
  // Telefonnummer nur mit echten Ziffern für den Anruf-Aufruf (Leerzeichen,
  // Bindestriche raus – '+' bleibt erhalten).
  val nummer = buildString {
    // Example: "+49 30-123 45" becomes "+493012345". A '+' is kept wherever it appears, not only
    // at the start, and an input with no digits gives a bare "tel:".
    for (zeichen in telefon) {
      if (zeichen.isDigit() || zeichen == '+') append(zeichen)
    }
  }
  oeffnen(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nummer")))
}

internal fun verschiebenOderFragen(
  geplant: Boolean,
  sitzung: Sitzung,
  onAendern: (TerminAendern) -> Unit,
  termin: Termin,
  heuteFrage: MutableState<Boolean>,
) {
  // Steht der Kalender auf heute, erst nachfragen; sonst direkt verschieben.
  if (geplant && sitzung.kalenderTag == LocalDate.now().toString()) {
    // The comparison uses LocalDate's ISO yyyy-MM-dd text, so it only matches if kalenderTag is
    // stored in that same form. If geplant is false, the request is always sent directly.
    frageSetzen(heuteFrage, true)
  } else {
    onAendern(TerminAendern(termin, TerminAendern.Was.Verschieben))
  }
}

internal fun berichtigenOeffnen(
  onAendern: (TerminAendern) -> Unit,
  termin: Termin,
) {
  onAendern(TerminAendern(termin, TerminAendern.Was.Berichtigen))
}

internal fun terminSeiteLambda169Lambda165Lambda158Lambda157(
  kindWahl: MutableState<String?>,
  notiz: MutableState<Boolean>,
) {
  // Clearing kindWahl before opening the note dialog stops an earlier selection from carrying over
  // into it.
  kindWahlSetzen(kindWahl, null)
  notizSetzen(notiz, true)
}

internal fun kalenderVonFachkraftOeffnen(
  sitzung: Sitzung,
  termin: Termin,
  name: String,
  zurueck: () -> Unit,
) {
  // Springt direkt in die Kalender-Sicht dieser Fachkraft.
  sitzung.kalenderAlle = false
  // kalenderAlle is set to false first so the calendar shows only this Fachkraft. The old
  // kalenderMeldung is dropped so a stale message does not appear there. zurueck runs last, after
  // the Sitzung already holds the new target.
  sitzung.kalenderFuer = Fachkraft(termin.fachkraftFk, name)
  sitzung.kalenderMeldung = null
  zurueck()
}

internal fun terminSeiteLambda169Lambda165Lambda163Lambda162(
  kindWahl: MutableState<String?>,
  notiz: MutableState<Boolean>,
) {
  kindWahlSetzen(kindWahl, null)
  notizSetzen(notiz, true)
}

internal fun terminDokuOeffnen(
  onDoku: (DokuSeite) -> Unit,
  umgangId: Int,
  termin: Termin,
) {
  // Branch order decides the page: a positive umgangId always wins, then a contact task, so a
  // planned contact opens Kontakt and never Frage.
  onDoku(if (umgangId > 0) {
    // Mit Nummer: geplant → Frage, sonst Blatt.
    if (termin.stand == "geplant") DokuSeite.Frage("umg", umgangId, termin.titel)
    else DokuSeite.Blatt("umg", umgangId, termin.titel)
  } else if (termin.aufgabe == "kontakt") {
    // Kontakt takes only the number and title, with no "umg"/"spf" prefix.
    DokuSeite.Kontakt(termin.nr, termin.titel)
  } else if (termin.aufgabe == "frage" || termin.stand == "geplant") {
    // Example: umgangId 0, aufgabe "frage", stand "erledigt" gives Frage("spf", nr, titel). The
    // same umgangId with aufgabe "" and stand "geplant" also gives Frage.
    DokuSeite.Frage("spf", termin.nr, termin.titel)
  } else {
    // Every remaining non-contact case with umgangId ≤ 0 and a stand other than "geplant" opens
    // the sheet.
    DokuSeite.Blatt("spf", termin.nr, termin.titel)
  })
}

internal fun loeschenFrageSchliessen(
  loeschenFrage: MutableState<Boolean>,
) {
  loeschenFrageSetzen(loeschenFrage, false)
}

@Composable
internal fun LoeschenSatz(
  termin: Termin,
  name: String?,
) {
  // name must be non-null whenever this text is shown; the !! throws otherwise.
  Text(text = stringResource(R.string.tz_loeschen_satz, termin.titel, name!!, termin.von), modifier = Modifier)
}

@Composable
internal fun LoeschenBestaetigen(
  termin: Termin,
  sitzung: Sitzung,
  scope: CoroutineScope,
  zurueck: () -> Unit,
  keinNetz: String?,
  serverFehler: String,
  loeschenFrage: MutableState<Boolean>,
  loeschenMeldung: MutableState<String?>,
) {
  // remember keeps one click lambda across recompositions and rebuilds it only when one of the
  // listed keys changes.
  TextButton(
    onClick = remember(termin, sitzung, scope, zurueck, keinNetz, serverFehler) {
      {
        // The question closes before the request starts, so a second tap cannot send the delete
        // twice through this dialog.
        loeschenFrageSetzen(loeschenFrage, false)
        // Example for nr 42: a Dienst yields path "termine/dienst/42" with {"loeschen":true}; any
        // other appointment yields "termine/spf/42/loeschen" with an empty body.
        val endpunkt: Pair<String, JSONObject> = if (termin.istDienst) {
          val json: JSONObject = JSONObject().put("loeschen", true)
          val fk: Fachkraft? = sitzung.kalenderFuer
          // fk is only sent while the calendar is shown for one specific Fachkraft; otherwise the
          // body carries just the delete flag.
          if (fk != null) {
            json.put("fk", fk.fk)
          }
          ("termine/dienst/" + termin.nr) to json
        } else {
          ("termine/spf/" + termin.nr + "/loeschen") to JSONObject()
        }
        val (pfad, daten) = endpunkt
        // The coroutine runs in the caller's scope, so it is cancelled together with that scope;
        // errors are reported through loeschenMeldung.
        scope.launch(block = loeschenKoroutine(sitzung, pfad, daten, zurueck, loeschenMeldung, keinNetz, serverFehler))
      }
    },
    modifier = Modifier,
    contentPadding = ButtonDefaults.TextButtonContentPadding,
    content = { Text(stringResource(android.R.string.ok)) },
  )
}

@Composable
internal fun LoeschenAbbrechen(
  loeschenFrage: MutableState<Boolean>,
) {
  TextButton(onClick = remember {
    {
      loeschenFrageSetzen(loeschenFrage, false)
    }
  }, modifier = Modifier, contentPadding = ButtonDefaults.TextButtonContentPadding, content = { Text(stringResource(android.R.string.cancel)) })
}

internal fun notizSchliessen(
  notiz: MutableState<Boolean>,
) {
  notizSetzen(notiz, false)
}

@Composable
internal fun DochNichtFrage(
  termin: Termin,
) {
  // A missing vertretungFuer is inserted as an empty string, so the sentence still renders.
  Text(text = stringResource(R.string.vt_doch_nicht_frage, termin.vertretungFuer ?: ""), modifier = Modifier)
}

@Composable
internal fun DochNichtJa(
  scope: CoroutineScope,
  sitzung: Sitzung,
  spf: Boolean,
  termin: Termin,
  umgangNr: Int,
  zurueck: () -> Unit,
  keinNetz: String?,
  serverFehler: String,
  notiz: MutableState<Boolean>,
  vertretungMeldung: MutableState<String?>,
) {
  TextButton(
    onClick = remember(scope, sitzung, spf, termin, umgangNr, zurueck, keinNetz, serverFehler) {
      {
        // The note dialog closes at once, and the result of giving back the substitution is
        // reported through vertretungMeldung.
        notizSetzen(notiz, false)
        scope.launch(block = dochNichtKoroutine(sitzung, spf, termin, umgangNr, zurueck, vertretungMeldung, keinNetz, serverFehler))
      }
    }, modifier = Modifier, contentPadding = ButtonDefaults.TextButtonContentPadding, content = { Text(stringResource(android.R.string.yes)) })
}

@Composable
internal fun DochNichtNein(
  notiz: MutableState<Boolean>,
) {
  TextButton(onClick = remember {
    {
      notizSetzen(notiz, false)
    }
  }, modifier = Modifier, contentPadding = ButtonDefaults.TextButtonContentPadding, content = { Text(stringResource(android.R.string.no)) })
}

internal fun frageSchliessen(
  frage: MutableState<Boolean>,
) {
  frageSetzen(frage, false)
}

@Composable
internal fun VerschiebenBestaetigen(
  onAendern: (TerminAendern) -> Unit,
  termin: Termin,
  verschieben: MutableState<Boolean>,
) {
  TextButton(onClick = remember(onAendern, termin) {
    {
      // The question is closed before the request is handed on, so it is not still open when the
      // change screen appears.
      frageSetzen(verschieben, false)
      onAendern(TerminAendern(termin, TerminAendern.Was.Verschieben))
    }
  }, modifier = Modifier, contentPadding = ButtonDefaults.TextButtonContentPadding, content = { Text(stringResource(android.R.string.ok)) })
}
