/*
 * Provides the screen for changing an existing appointment in one of three modes chosen by
 * aendern.was: moving its time, correcting its type and place, or editing its note.
 * TerminAendernSeite keeps the editable values as saveable state, seeded from the termin. It hands
 * the values and their setters to aendernInhalt, which shows the mode's input block. It hands the
 * same values to aendernHauptknopf, which builds a JSONObject and sends it through absender in a
 * coroutine. While absender.sendet is true, the button is disabled and shows the sending label.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.tinte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TerminAendernSeite(
    sitzung: Sitzung, termin: Termin, aendern: TerminAendern, absender: Absender,
) {
    val scope = rememberCoroutineScope()
    var tag by rememberSaveable { mutableStateOf(termin.tag) }
    var von by rememberSaveable { mutableStateOf(termin.von) }
    var bis by rememberSaveable { mutableStateOf(termin.bis) }
    var ausserhalbGrund by rememberSaveable { mutableStateOf("") }
    // Unlike the fields around it, this uses remember rather than rememberSaveable, so it holds
    // the termin's original art object for ArtUndOrt and is never updated by the form.
    val art by remember { mutableStateOf(termin.art) }
    var typ by rememberSaveable { mutableStateOf(termin.art.optString("typ", "")) }
    var ort by rememberSaveable { mutableStateOf(termin.art.optString("ort", "")) }
    var info by rememberSaveable { mutableStateOf(termin.info) }
    // These texts are resolved once here and passed down, where aendernHauptknopf maps absender's
    // error markers onto them.
    val sendeFehlerAllgemein = stringResource(R.string.fehler_sendef)
    val sendeFehlerServer = stringResource(R.string.fehler_server_sendef)

    Scaffold(
        bottomBar = {
            aendernHauptknopf(absender, aendern, termin, tag, von, bis, ausserhalbGrund, typ, ort,
                info, scope, sendeFehlerAllgemein, sendeFehlerServer)
        },
    ) { innen ->
        Column(Modifier.padding(innen)) {
            aendernInhalt(termin, aendern, tag, { tag = it }, von, { von = it }, bis, { bis = it },
                ausserhalbGrund, { ausserhalbGrund = it }, typ, { typ = it }, ort, { ort = it },
                art, info, { info = it }, sitzung)
        }
    }
}

@Composable
private fun aendernHauptknopf(
    absender: Absender, aendern: TerminAendern, termin: Termin,
    tag: String, von: String, bis: String, ausserhalbGrund: String,
    typ: String, ort: String, info: String,
    scope: CoroutineScope,
    sendeFehlerAllgemein: String, sendeFehlerServer: String,
) {
    absender.fehler?.let {
        // An empty text and the "\u0000server" marker stand for the localized send errors
        val text = when (it) {
            "" -> sendeFehlerAllgemein
            "\u0000server" -> sendeFehlerServer
            else -> it
        }
        Meldung(text)
    }
    // Sending takes priority over the mode, so the label switches to the sending text regardless
    // of which mode is open.
    val beschriftung = stringResource(
        when {
            absender.sendet -> R.string.ab_sendet
            aendern.was == TerminAendern.Was.Verschieben -> R.string.tz_verschieben
            else -> R.string.tz_speichern
        }
    )
    Hauptknopf(beschriftung,
        {
            // For a Dienst termin in Hinweis mode, the payload starts empty and ends up holding
            // only info. Every other case also carries tag, von, bis and the version as stand. For
            // example, Berichtigen sends tag, von, bis, stand, typ and ort.
            val art = if (termin.istDienst && aendern.was == TerminAendern.Was.Hinweis) JSONObject()
            else {
                JSONObject().put("tag", tag).put("von", von).put("bis", bis)
                    .put("stand", termin.version)
            }
            when (aendern.was) {
                TerminAendern.Was.Verschieben -> {
                    // A blank reason is left out, so the key appears only when the user typed
                    // something.
                    if (ausserhalbGrund.isNotBlank()) {
                        art.put("ausserhalb_grund", ausserhalbGrund)
                    }
                }
                TerminAendern.Was.Berichtigen -> art.put("typ", typ).put("ort", ort)
                TerminAendern.Was.Hinweis -> art.put("info", info)
            }
            // The send runs in the composition's scope, and absender.sendet disables the button
            // until it finishes.
            scope.launch { absender.senden(art) }
        },
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !absender.sendet && von.isNotEmpty() && bis.isNotEmpty() && bis > von,
    )
}

@Composable
private fun aendernInhalt(
    termin: Termin, aendern: TerminAendern,
    tag: String, nTag: (String) -> Unit, von: String, nVon: (String) -> Unit,
    bis: String, nBis: (String) -> Unit, ausserhalbGrund: String, nAusserhalbGrund: (String) -> Unit,
    typ: String, nTyp: (String) -> Unit, ort: String, nOrt: (String) -> Unit,
    art: JSONObject, info: String, nInfo: (String) -> Unit, sitzung: Sitzung,
) {
    Text(termin.titel, style = MaterialTheme.typography.titleMedium, color = tinte)
    when (aendern.was) {
        TerminAendern.Was.Verschieben -> Kartenblock {
            WannZeile(tag, von, bis,
                nTag = nTag,
                nVon = { nVon(it); if (bis <= it) { nBis(plusStunde(it)) } },
                nBis = nBis, bearbeitbar = true)
            // Hiding the field does not clear ausserhalbGrund, so a reason typed earlier is still
            // sent if it is not blank.
            if (ausserhalbKernzeit(tag, von, bis)) {
                OutlinedTextField(ausserhalbGrund, nAusserhalbGrund,
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.tz_grund)) })
            }
        }
        TerminAendern.Was.Berichtigen -> Kartenblock {
            ArtUndOrt(art, typ, nTyp, ort, nOrt)
        }
        TerminAendern.Was.Hinweis -> Kartenblock {
            NotizFeld(info, true, sitzung.googleVerbunden, onText = nInfo)
        }
    }
}
