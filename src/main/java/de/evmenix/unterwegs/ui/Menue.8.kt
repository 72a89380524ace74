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
 * Eine Menuezeile mit Symbol, Wort und optionaler Zahl; fuer Bedienungshilfen
 * eine einzige Schaltflaeche mit eigener Ansage.
 */
@Composable
fun Zeile(
    wort: String,
    zeichen: Int,
    aktiv: Boolean,
    zahl: Int = 0,
    rot: Boolean = false,
    satz: String = "",
    onClick: () -> Unit,
) {
    // Mit Zahl und Satz wird der Satz an die Ansage angehaengt.
    val ansage = if (zahl > 0 && satz.isNotBlank()) "$wort, $satz" else wort
    // clickable comes before padding, so the padded edges also react to taps. The 48 dp minimum
    // height keeps the touch target usable.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                if (aktiv) flaecheGefuellt else Color.Transparent,
                knopfForm,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp)
            .clearAndSetSemantics {
                // Child icon, word and number are not announced separately. The number itself is
                // never spoken; with zahl > 0 only satz is appended.
                contentDescription = ansage
                role = Role.Button
                // The filled background for aktiv is visual only, so the state is announced
                // through selected.
                selected = aktiv
            },
    ) {
        // No description here, because ansage already names the row.
        Icon(
            painter = painterResource(zeichen),
            contentDescription = null,
            tint = tinteLeise,
            modifier = Modifier.size(24.dp),
        )
        // weight(1f) with a single ellipsized line keeps a long word from pushing the number off
        // the row.
        Text(
            wort,
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
        // A zahl of zero or below shows no badge, which matches the default.
        if (zahl > 0) {
            // The 20 dp minimum with 10 dp corners makes a circle for one digit and a pill for
            // longer numbers.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .heightIn(min = 20.dp)
                    .widthIn(min = 20.dp)
                    .background(
                        if (rot) fehlerGrund else trennlinie,
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 6.dp),
            ) {
                Text(
                    zahl.toString(),
                    color = if (rot) fehler else tinteLeise,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Rueckfrage vor dem Abmelden. Wartet noch Arbeit, kann sie behalten werden.
 */
@Composable
fun AbmeldenFrage(sitzung: Sitzung, onZu: () -> Unit) {
    var sichern by remember { mutableStateOf(true) }
    // This is read once when the dialog opens, and later changes are not seen while it stays open.
    val wartet = remember { sitzung.wartetNochEtwas() }
    AlertDialog(
        onDismissRequest = onZu,
        confirmButton = {
            Knopf("Abmelden") {
                // If nothing waits, the checkbox is ignored and the logout always clears up, even
                // though sichern defaults to true.
                if (sichern && wartet) {
                    sitzung.rahmenFertig()
                    sitzung.sperren()
                } else {
                    sitzung.aufloesen()
                    sitzung.abmelden()
                }
                // The dialog closes after either branch.
                onZu()
            }
        },
        dismissButton = { Knopf("Abbrechen", onZu) },
        text = {
            Column {
                Text("Du verlaesst diese Station.", style = MaterialTheme.typography.bodyLarge)

                // The checkbox appears only when work waits; otherwise sichern stays true but has
                // no effect.
                if (wartet) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .heightIn(min = 48.dp)
                            .toggleable(value = sichern, onValueChange = { sichern = it })
                            .semantics { role = Role.Checkbox },
                    ) {
                        Text(
                            "Gerade erst angefangene Arbeit behalten. Sie wartet, " +
                                "bis du wieder da bist; solange sperrt der Restart.",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        Checkboxflaeche(sichern)
                    }

                    // This warning shows exactly when the else branch above would run.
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
