/*
 * Compose building blocks for a tappable row with a title and an optional subtitle, a read-only
 * label and value pair, and a helper that launches an Intent. Both composables merge their texts
 * into one accessibility node, so a screen reader announces each row as a single item.
 */
package de.evmenix.unterwegs.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise

@Composable
internal fun Zeile(titel: String, unter: String?, onClick: () -> Unit) {
    // The 56 dp minimum height keeps short rows easy to tap, and the merged semantics make the
    // title and subtitle one button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // With no subtitle, the title itself takes the blue colour. With a subtitle, the title
        // uses tinte and the blue moves to the subtitle line.
        Text(
            text = titel,
            style = MaterialTheme.typography.titleSmall,
            color = if (unter == null) famBlauGedrueckt else tinte,
        )
        if (unter != null) {
            Text(unter, style = MaterialTheme.typography.bodyMedium, color = famBlauGedrueckt)
        }
    }
}

@Composable
internal fun Feldzeile(name: String, wert: String) {
    // The label and value are merged so they are read together.
    Column(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Text(name, style = MaterialTheme.typography.labelMedium, color = tinteLeise)
        Text(wert, style = MaterialTheme.typography.bodyMedium, color = tinte)
    }
}

/**
 * Startet die Absicht. Fehlt ein passender Anbieter, passiert nichts.
 */
internal fun oeffnen(kontext: Context, absicht: Intent) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity still
    // propagates.
    try {
        kontext.startActivity(absicht)
    } catch (e: ActivityNotFoundException) {
        // Kein Anbieter installiert; wird bewusst ignoriert.
    }
}
