/*
 * Asks for confirmation before leaving the station and, on confirm, sends the session down one of
 * two exit paths. Whether work is still waiting is read from the session once, when the dialog
 * first composes. That snapshot decides both whether the keep-work toggle appears and which path
 * the confirm button takes. With work waiting and the toggle on, the session is finished and
 * locked; otherwise it is dissolved and logged out, and onZu closes the dialog either way.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie


/**
 * Rueckfrage vor dem Abmelden. Wartet noch Arbeit, kann sie behalten werden.
 */
@Composable
fun AbmeldenFrage(sitzung: Sitzung, onZu: () -> Unit) {
    // Starts true, so keeping work is the default, and remember holds the choice across
    // recompositions while the dialog stays open.
    var sichern by remember { mutableStateOf(true) }
    // Evaluated once per dialog instance, so later session changes are not seen until the dialog
    // is composed anew.
    val wartet = remember { sitzung.wartetNochEtwas() }
    AlertDialog(
        onDismissRequest = onZu,
        confirmButton = {
            Knopf("Abmelden") {
                // Both must hold: when nothing waits the toggle is never shown and sichern stays
                // true, yet the else branch runs, e.g. wartet false, sichern true leads to
                // aufloesen then abmelden.
                if (sichern && wartet) {
                    // The order is rahmenFertig before sperren here, and aufloesen before abmelden
                    // in the other branch.
                    sitzung.rahmenFertig()
                    sitzung.sperren()
                } else {
                    sitzung.aufloesen()
                    sitzung.abmelden()
                }
                // Runs after either branch, so the dialog closes only once the session calls have
                // returned.
                onZu()
            }
        },
        dismissButton = { Knopf("Abbrechen", onZu) },
        text = {
            Column {
                Text("Du verlaesst diese Station.", style = MaterialTheme.typography.bodyLarge)

                // With nothing waiting there is nothing to keep, so neither the toggle nor the
                // warning is shown.
                if (wartet) {
                    // The whole row, at least 48 dp tall, is the toggle target and is announced as
                    // a checkbox, so tapping the text flips sichern too.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .heightIn(min = 48.dp)
                            .toggleable(value = sichern, onValueChange = { sichern = it })
                            .semantics { role = Role.Checkbox },
                    ) {
                        // weight(1f) gives the text the remaining width, pushing the check area to
                        // the row's end.
                        Text(
                            "Gerade erst angefangene Arbeit behalten. Sie wartet, " +
                                "bis du wieder da bist; solange sperrt der Restart.",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Receives only the current value; taps are handled by the row's
                        // toggleable.
                        Checkboxflaeche(sichern)
                    }

                    // Appears only after opting out, describing what the confirm button's else
                    // branch leads to.
                    if (!sichern) Text(
                        "Aufraeumen loescht gespeicherte Bilder, und der Server " +
                            "nimmt den Kiosk aus der Station.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = tinteLeise,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        },
    )
}
