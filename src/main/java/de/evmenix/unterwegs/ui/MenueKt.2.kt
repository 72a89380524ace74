package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung

/**
 * Rückfrage vor dem Abmelden: Wartet noch Ungesendetes, sagt sie es; ist Google verbunden, kann die
 * Verbindung dabei gelöst werden.
 */
@Composable
fun AbmeldenFrage(sitzung: Sitzung, onAbbrechen: () -> Unit) {
  // Read once when the dialog opens.
  val wartet = remember { sitzung.wartetNochEtwas() }
  val googleLoesen = remember { mutableStateOf(false) }
  AlertDialog(
      onDismissRequest = onAbbrechen,
      confirmButton = { AbmeldenFrageAbmeldenKnopf(onAbbrechen, sitzung, googleLoesen, wartet) },
      dismissButton = { AbbrechenKnopf(onAbbrechen) },
      text = { AbmeldenFrageInhalt(wartet, sitzung, googleLoesen) },
  )
}

/** Eine Zeile mit Text und Haken; die ganze Zeile schaltet. */
@Composable
private fun Hakenzeile(text: String, gehakt: Boolean, onChange: (Boolean) -> Unit) {
  Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier =
          Modifier.fillMaxWidth()
              .heightIn(min = 48.dp)
              .toggleable(value = gehakt, role = Role.Checkbox, onValueChange = onChange),
  ) {
    Text(text, modifier = Modifier.weight(1f))
    Checkbox(checked = gehakt, onCheckedChange = null)
  }
}

@Composable
private fun AbmeldenFrageInhalt(
  wartet: Boolean,
  sitzung: Sitzung,
  googleLoesen: MutableState<Boolean>,
) {
  Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
  ) {
    Text(stringResource(R.string.abmelden_frage))
    // When wartet is true, this notice appears and the confirm button switches to its "trotzdem"
    // label.
    if (wartet) Meldung(stringResource(R.string.abmelden_wartet))
    if (sitzung.googleVerbunden) {
      Hakenzeile(
          text = stringResource(R.string.gk_beim_abmelden),
          gehakt = googleLoesen.value,
          onChange = { googleLoesen.value = it },
      )
    }
  }
}

/** Der Haken zählt nur, solange Google verbunden ist. */
@Composable
private fun AbmeldenFrageAbmeldenKnopf(
  onZu: () -> Unit,
  sitzung: Sitzung,
  googleLoesen: MutableState<Boolean>,
  wartet: Boolean,
) {
  // The click handler is remembered only per onZu and sitzung, because googleLoesen.value is read at
  // click time, so the current tick is always used.
  TextButton(
      onClick =
          remember(onZu, sitzung) {
            {
              // The dialog closes before sign-out starts.
              onZu()
              sitzung.abmelden(sitzung.googleVerbunden && googleLoesen.value)
            }
          }
  ) {
    Text(stringResource(if (wartet) R.string.abmelden_trotzdem else R.string.abmelden))
  }
}

@Composable
private fun AbbrechenKnopf(onZu: () -> Unit) {
  TextButton(onClick = onZu) { Text(stringResource(R.string.abbrechen)) }
}

/** Scrollbare Seite mit der Google-Zeile. */
@Composable
fun GoogleSeite(sitzung: Sitzung, innen: PaddingValues) {
  // padding(innen) comes before verticalScroll, so the outer insets stay fixed while the inner
  // 16/8 dp padding scrolls with the content.
  Column(
      Modifier.fillMaxSize()
          .padding(innen)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 8.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    GoogleZeile(sitzung, alsSeite = true)
  }
}
