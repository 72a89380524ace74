/*
 * Shows the substitution situation and asks for confirmation before acting on a request.
 * VertretungSeite keeps the loading flag, loaded situation, error text, receipt, pending request
 * and sending flag in remembered state, and hands that state to helper functions that load,
 * reload, render and confirm. A non-null anfrage opens Rueckfrage, and its Boolean picks the
 * wording. Confirming goes to rootVertretungBestaetigen and dismissing goes to
 * rootVertretungSchliessen.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Anfrage
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Vertretungslage

@Composable
internal fun Rueckfrage(
    text: String,
    ja: String,
    onJa: () -> Unit,
    onNein: () -> Unit,
) {
    // Tapping outside the dialog calls onNein, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onNein,
        confirmButton = {
            TextButton(onClick = onJa) { Text(ja) }
        },
        dismissButton = {
            TextButton(onClick = onNein) { Text(stringResource(R.string.doch_nicht)) }
        },
        text = { Text(text) },
    )
}

// ---- Vertretung --------------------------------------------------------------------------------------------------

/** Die Vertretungslage, mit Rückfrage vor „Einspringen“ und „kann nicht“. */
@Composable
fun VertretungSeite(
    sitzung: Sitzung,
    innen: PaddingValues,
    onLuecke: (Unterseite.Luecke) -> Unit = { },
) {
    val laedt = remember { mutableStateOf(false) }
    val lage = remember { mutableStateOf<Vertretungslage?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val quittung = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val anfrage = remember { mutableStateOf<Pair<Anfrage, Boolean>?>(null) }
    val sendet = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the coroutine or click lambdas that use them.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val nichtGesendet = stringResource(R.string.nicht_gesendet_netz)

    // With the key Unit, the first load runs once when the page enters composition and does not
    // repeat on recomposition.
    LaunchedEffect(Unit) {
        vertretungSeiteLaden(sitzung, laedt, lage, fehler, keinNetz, serverFehler)
    }

    // This flag is true only while loading with an earlier lage already present, so the very first
    // load, where lage is null, passes false.
    Seite(
        innen,
        laedt.value && lage.value != null,
        { vertretungSeiteNeuLaden(scope, sitzung, laedt, lage, fehler, keinNetz, serverFehler) },
    ) {
        vertretungSeiteInhalt(quittung, fehler, lage, anfrage, sendet, onLuecke)
    }

    val offene = anfrage.value
    if (offene != null) {
        // ja is true for stepping in and false for cannot; only the cannot question names
        // wert.wer.
        val (wert, ja) = offene
        Rueckfrage(
            text = if (ja) {
                stringResource(R.string.vt_einspringen_frage)
            } else {
                stringResource(R.string.vt_kann_nicht_frage, wert.wer)
            },
            ja = stringResource(if (ja) R.string.vt_einspringen_ja else R.string.vt_kann_nicht_ja),
            onJa = {
                rootVertretungBestaetigen(
                    scope, anfrage, sendet, sitzung, wert, ja,
                    quittung, lage,
                    nichtGesendet,
                    serverFehler,
                )
            },
            onNein = { rootVertretungSchliessen(anfrage) },
        )
    }
}
