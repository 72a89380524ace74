/*
 * Renders the header card of an appointment, showing the time range, the title, a one-line summary
 * and a wrapping row of coloured status badges. The border colour depends on the area, and a
 * cancelled appointment has its time struck through. The whole column is merged into one
 * accessibility node. The title can carry its own spoken text, and the missing-documentation badge
 * is read out with a longer message.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.umgangKante
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import java.util.Locale

/** Kopfbereich: Zeit, Titel, Kennzeichen, Bereich, Stand. */
@Composable
internal fun TerminKopf(termin: Termin) {
  // Only the exact stand "ausgefallen" counts as cancelled; this flag only drives the
  // strike-through on the time line, while the badge below checks stand on its own.
  val ausgefallen = termin.stand == "ausgefallen"
  // Only the area "Begleiteter Umgang" gets the special edge colour; every other area uses the
  // normal card line.
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = kartenForm,
    colors = CardDefaults.cardColors(containerColor = karte),
    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    // Kante statt Schatten.
    border = BorderStroke(1.dp, if (termin.bereich == "Begleiteter Umgang") umgangKante else kartenlinie),
  ) {
    Column(
      Modifier
        .padding(14.dp)
        // Der Kopf wird als eine Einheit vorgelesen.
        .semantics(mergeDescendants = true) {},
      verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
      Text(
        text = stringResource(R.string.termin_zeit, termin.von, termin.bis),
        style = MaterialTheme.typography.titleMedium,
        color = tinte,
        textDecoration = if (ausgefallen) TextDecoration.LineThrough else null,
      )
      // Eigene Vorlese-Fassung des Titels, falls vorhanden.
      Text(
        termin.titel,
        modifier = termin.titelVorlesen?.let { vorlesen ->
          Modifier.semantics { contentDescription = vorlesen }
        } ?: Modifier,
        style = MaterialTheme.typography.titleMedium,
        color = tinte,
      )
      // For a service appointment the term stays empty, so neither the visit type nor the area
      // appears in the summary.
      val begriff =
        if (termin.istDienst) {
          ""
        } else {
          // Capitalises the first letter, so "telefonisch" becomes "Telefonisch"; if the word is
          // null, the area name is used instead.
          termin.umgangsartWort?.replaceFirstChar { it.uppercase(Locale.ROOT) } ?: termin.bereich
        }
      // The child is left out when it is null or equal to the title, so the title is not repeated.
      // For example, with art "Hausbesuch", term "hausbesuch" and no child, the summary is just
      // "Hausbesuch", because the first spelling wins.
      val kind = termin.kind?.takeIf { it != termin.titel } ?: ""
      // Leere Teile fallen weg, Dopplungen ohne Ruecksicht auf Gross-/Kleinschreibung auch.
      val teile =
        listOf(termin.art, begriff, kind)
          .filter { it.isNotBlank() }
          .distinctBy { it.lowercase(Locale.ROOT) }
          .joinToString(" · ")
      // The summary line is skipped only when all three parts are blank.
      if (teile.isNotEmpty()) {
        Text(teile, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
      }
      // Hinweise als Text mit Schrift- und Grundfarbe.
      val hinweise =
        buildList<Triple<String, Color, Color>> {
          // The order of the adds fixes the badge order: marking first, then stand, then missing
          // documentation, then substitution.
          if (termin.kennzeichnung8a) add(Triple(stringResource(R.string.kennzeichnung_8a), fehler, fehlerGrund))
          // Stand values other than these two add no badge. A cancelled appointment with a
          // non-blank reason gets " · " plus the reason appended.
          when (termin.stand) {
            "stattgefunden" -> add(Triple(stringResource(R.string.stand_stattgefunden), erledigt, flaecheGefuellt))
            "ausgefallen"    -> add(Triple(
              stringResource(R.string.stand_ausgefallen) +
                if (termin.grund.isBlank()) "" else " · ${termin.grund}",
              warnen, warnenGrund))
          }
          if (termin.dokumentationFehlt) add(Triple(stringResource(R.string.doku_fehlt), warnen, warnenGrund))
          termin.vertretungFuer?.let {
            add(Triple(stringResource(R.string.vertretung_fuer, it), tinteLeise, flaecheGefuellt))
          }
        }
      if (hinweise.isNotEmpty()) {
        // These strings are resolved here because stringResource is composable and cannot be
        // called inside the semantics block. The badge is recognised by its text alone.
        val dokuFehlt = stringResource(R.string.doku_fehlt)
        val meldung = stringResource(R.string.dokumentation_fehlt)
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Each triple is unpacked into badge text, text colour and pill background colour.
          hinweise.forEach { (text, farbe, grund) ->
            Text(
              text,
              modifier = Modifier
                .background(grund, CircleShape)
                .padding(horizontal = 8.dp, vertical = 2.dp)
                // Der kurze Hinweis wird ausfuehrlich vorgelesen.
                .semantics { if (text == dokuFehlt) contentDescription = meldung },
              color = farbe,
              style = MaterialTheme.typography.labelMedium,
            )
          }
        }
      }
    }
  }
}
