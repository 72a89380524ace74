package de.evmenix.unterwegs.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.evmenix.unterwegs.daten.ModPaar
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.delay

@Composable
private fun PaarSeite(
    sitzung: Sitzung,
    fall: Int,
    ende: String,
    onZurueck: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var paar by remember { mutableStateOf<ModPaar?>(null) }
    var text1 by remember { mutableStateOf("") }
    var text2 by remember { mutableStateOf("") }
    var auswahl by remember { mutableStateOf<String?>(null) }
    var bestaetigt by remember { mutableStateOf(false) }
    val dialogOffen = remember { mutableStateOf(false) }
    // Bumping this counter restarts the polling effect, so the pair is fetched at once and the 15
    // s wait starts over.
    val paar_pruefen = remember { mutableIntStateOf(0) }
    val zu = remember { mutableStateOf(false) }
    BackHandler(onBack = onZurueck)
    // Fragt das Paar alle 15 s neu ab, solange die Seite nicht zu ist;
    // meldet der Server "nicht_da", geht es zurück.
    LaunchedEffect(fall, paar_pruefen.intValue, zu.value) {
        // Setting zu to true restarts this effect through its key, and the loop then ends before
        // any further request.
        while (!zu.value) {
            // Any other failure keeps the last loaded pair; the next try comes after the delay.
            sitzung.modPaar(fall).onSuccess { p -> paar = p }
                .onFailure { if (it.message == "nicht_da") onZurueck() }
            delay(15_000)
        }
    }
    // Nur fremde, nicht zurückgehaltene Einträge zählen als Eingang.
    val paarIdVerlauf = remember(paar) {
        // Recomputed only when paar changes, and null until the first pair has loaded; a blank
        // text falls back to datei.
        paar?.verlauf?.filter { !it.ich && !it.zurueckgehalten }
            ?.map { Eingang("m" + it.id, it.wer, it.text.ifBlank { it.datei }) }
    }
    val anKunft = rememberAnkunft(paarIdVerlauf)
    val scopeUI = scope
    Box(modifier = Modifier.fillMaxSize()) {
    // Content below reads anKunft through localAufleuchten rather than as a parameter.
    CompositionLocalProvider(localAufleuchten provides anKunft) {
    inhaltImProvider(onZurueck, ende, scopeUI, sitzung, fall, paar, auswahl,
        zu, text1, text2, bestaetigt,
        paar_pruefen, dialogOffen)
    }
    NachrichtenAnsage(anKunft)
    }
    if (dialogOffen.value) {
        AlertDialog(
            onDismissRequest = { dialogOffen.value = false },
            confirmButton = { bestaetigungsInhalt(scopeUI, sitzung, fall, onZurueck, dialogOffen) },
            dismissButton = { abbrechenKnopf(dialogOffen) },
            title = { dialogTitel() },
            text = {
                textInhalt(paar)
            },
        )
    }
}
