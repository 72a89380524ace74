package de.evmenix.unterwegs.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ChatTermin
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.daten.KlientGespraech
import org.json.JSONObject

// The sheet title is announced as a heading
private val alsUeberschrift: SemanticsPropertyReceiver.() -> Unit = { heading() }

// Reason for withdrawing a message, at most 255 characters
private fun zurueckGrundAendern(grund: MutableState<String>, text: String) {
    // Longer input, such as pasting 300 characters, is cut silently to the first 255.
    grund.value = text.take(255)
}

// Remark for a person, at most 2000 characters; typing clears the missing-text hint
private fun vermerkAendern(grund: MutableState<String>, fehlt: MutableState<Boolean>, text: String) {
    grund.value = text.take(2000)
    fehlt.value = false
}

// Sentence for a release decision, at most 500 characters; typing clears the missing-text hint
private fun freigabeSatzAendern(grund: MutableState<String>, fehlt: MutableState<Boolean>, text: String) {
    grund.value = text.take(500)
    fehlt.value = false
}

private fun zurueckziehen(
    blatt: FamBlatt,
    grund: MutableState<String>,
    offenesBlatt: MutableState<FamBlatt?>,
    einzelTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    // The cast throws ClassCastException unless the open sheet is a Zurueck, so this must only run
    // from that sheet.
    val zurueck = blatt as FamBlatt.Zurueck
    // The sheet closes only when einzelTun invokes the callback; the reason is sent trimmed.
    einzelTun(
        "nachricht/${zurueck.n.id}/zurueckziehen",
        JSONObject().put("grund", grund.value.trim()),
    ) { offenesBlatt.value = null }
}

// A remark is required only when the person demands one
private fun erledigtMelden(
    blatt: FamBlatt,
    gespraech: KlientGespraech,
    grund: MutableState<String>,
    fehlt: MutableState<Boolean>,
    offenesBlatt: MutableState<FamBlatt?>,
    einzelTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    // The cast throws unless the open sheet is an Erledigt.
    val erledigt = blatt as FamBlatt.Erledigt
    // A blank remark only raises the hint; nothing is sent and the sheet stays open.
    if (erledigt.p.kommentarPflicht && grund.value.isBlank()) {
        fehlt.value = true
    } else {
        einzelTun(
            "${erledigt.p.person}/${gespraech.fall}/vermerk",
            JSONObject().put("art", "erledigt").put("kommentar", grund.value.trim()),
        ) { offenesBlatt.value = null }
    }
}

// Declining a release needs a sentence, granting it does not
private fun freigabeEntscheiden(
    blatt: FamBlatt,
    gespraech: KlientGespraech,
    grund: MutableState<String>,
    fehlt: MutableState<Boolean>,
    offenesBlatt: MutableState<FamBlatt?>,
    familieTun: (String, JSONObject, () -> Unit) -> Unit,
) {
    val freigabe = blatt as FamBlatt.Freigabe
    // When granting, a blank sentence is allowed and sent as an empty string after trimming.
    if (!freigabe.frei && grund.value.isBlank()) {
        fehlt.value = true
    } else {
        familieTun(
            "${gespraech.fall}/freigabe/${freigabe.z.id}",
            JSONObject().put("freigeben", freigabe.frei).put("satz", grund.value.trim()),
        ) { offenesBlatt.value = null }
    }
}

private fun terminWeitergeben(onTermin: (ChatTermin) -> Unit): (ChatTermin) -> Unit =
    { termin -> onTermin(termin) }

private fun erledigtOeffnen(person: FamilienPerson, offenesBlatt: MutableState<FamBlatt?>) {
    offenesBlatt.value = FamBlatt.Erledigt(person)
}

// Asks before cancelling an appointment reply
@Composable
private fun AbsageDialog(
    r: KlientEintrag.Rueckmeldung,
    rueckmeldung: MutableState<KlientEintrag.Rueckmeldung?>,
    einzelTun: (String, JSONObject) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { rueckmeldung.value = null },
        confirmButton = {
            TextButton(onClick = {
                rueckmeldung.value = null
                einzelTun("rueckmeldung/${r.id}", JSONObject().put("aktion", "absagen"))
            }) {
                Text(stringResource(R.string.kk_rueckmeldung_absagen_ja))
            }
        },
        dismissButton = {
            TextButton(onClick = { rueckmeldung.value = null }) {
                Text(stringResource(R.string.kk_abbrechen))
            }
        },
        text = { Text(stringResource(R.string.kk_absage_frage, r.termin)) },
    )
}

// Parses a hex colour; falls back to the given colour if it can't be read
internal fun hexFarbe(hex: String, rueckfall: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrDefault(rueckfall)
