/*
 * A form for recording documentation after the fact: day, from and to time, what happened and a
 * note. With a non-empty akte it sends through the nachtragenSenden form that takes the akte; with
 * an empty akte it first loads families, requires choosing one and sends through the form that
 * adds familie and the nachtragen flag. Form fields use rememberSaveable and survive recreation;
 * the family list, error and sending flag use plain remember and are lost. onWeiter receives where
 * to go next and the message.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Sitzung
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Doku nachtragen: Tag, Zeit, was war und eine Notiz. Mit einer Akte geht es an
 * nachtragen/<akte>, aus dem Kalender (ohne Akte) mit der gewählten Familie an termine.
 * [onWeiter] bekommt die Seite, die danach zu öffnen ist (oder keine), und die Meldung.
 */
@Composable
fun NachtragenSeite(
    sitzung: Sitzung,
    seite: DokuSeite.Nachtragen,
    innen: PaddingValues,
    onWeiter: (DokuSeite?, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val keinNetz = stringResource(R.string.ab_nicht_angekommen)
    val serverFehler = stringResource(R.string.fehler_server)
    val ausKalender = seite.akte.isEmpty()
    // An empty tag defaults to today in ISO form, as LocalDate.toString gives.
    var tag by rememberSaveable { mutableStateOf(seite.tag.ifEmpty { LocalDate.now().toString() }) }
    var von by rememberSaveable { mutableStateOf(seite.von) }
    // Without a given end, bis is derived from von by plusStunde.
    var bis by rememberSaveable { mutableStateOf(seite.bis.ifEmpty { plusStunde(seite.von) }) }
    var was by rememberSaveable { mutableStateOf("") }
    var notiz by rememberSaveable { mutableStateOf("") }
    var familie by rememberSaveable { mutableStateOf("") }
    // null means the families are still loading, which shows the spinner below.
    var familien by remember { mutableStateOf<List<Familie>?>(null) }
    val fehler = remember { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    // name is passed only on the path with an akte.
    val name = remember { mutableStateOf(seite.titel) }
    // Aus dem Kalender: nur Familien der Bereiche, die für den Tag noch nicht abgerechnet sind.
    if (ausKalender) LaunchedEffect(seite.fk) {
        (if (seite.fk > 0) sitzung.familienVon(seite.fk) else sitzung.familien(false))
            .onSuccess { liste ->
                familien = liste.familien.filter {
                    // Drops spf families when ohneFh is set and umg families when ohneUmgang is
                    // set; other areas always stay.
                    !(it.bereichKurz == "spf" && seite.ohneFh) && !(it.bereichKurz == "umg" && seite.ohneUmgang)
                }
            }
            .onFailure { fehler.value = if (ohneNetz(it)) keinNetz else serverFehler }
    }
    Formularseite(innen, {
        if (fehler.value.isNotEmpty()) FehlerZeile(fehler.value)
        SchaltflaecheUnten(
            sendet.value,
            von.isNotEmpty() && bis > von && (!ausKalender || familie.isNotEmpty()),
            onClick = {
                sendet.value = true
                fehler.value = ""
                val inhalt = JSONObject().put("tag", tag).put("von", von).put("bis", bis)
                    .put("was", was.trim()).put("notiz", notiz.trim())
                if (seite.fk > 0) inhalt.put("fk", seite.fk)
                scope.launch {
                    if (ausKalender) {
                        nachtragenSenden(sitzung, inhalt.put("familie", familie).put("nachtragen", true),
                            onWeiter, fehler, keinNetz, serverFehler, sendet)
                    } else {
                        nachtragenSenden(sitzung, inhalt, seite.akte, fehler, name, keinNetz, serverFehler, sendet, onWeiter)
                    }
                }
            },
        ) { Text(stringResource(R.string.dk_nachtragen)) }
    }, {
        if (ausKalender) {
            familien?.let { liste ->
                KindFeld(liste, familie, false) { familie = it }
            } ?: if (fehler.value.isEmpty()) CircularProgressIndicator() else Unit
        }
        KarteDatum(tag) { tag = it }
        Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KarteZeit(von.ifEmpty { stringResource(R.string.dk_von) }, Modifier.weight(1f)) {
                von = it
                // Moving the start to or past the end pushes the end one hour after the new start,
                // keeping the time range valid.
                if (bis <= it) bis = plusStunde(it)
            }
            KarteZeit(bis.ifEmpty { stringResource(R.string.dk_bis) }, Modifier.weight(1f)) { bis = it }
        }
        WasFeld(was, nachtragen = true) { was = it }
        NotizFeld(notiz) { notiz = it }
    })
}
