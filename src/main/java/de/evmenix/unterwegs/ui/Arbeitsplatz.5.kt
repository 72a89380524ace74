/*
 * Loads the substitution situation from a Sitzung into shared Compose state and renders it as a
 * page. The loaders write a loading flag, the result and a message into MutableState holders. The
 * composable reads those same holders, so a reload launched in a coroutine scope recomposes the
 * page. The page shows the receipt and the message first, then open requests, then gaps.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Anfrage
import de.evmenix.unterwegs.daten.Luecke
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Vertretungslage
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.umgangKante

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holt die Vertretungslage; ohne Netz gibt es [ohneNetzText], bei anderen
 * Fehlern [fehlerText] als Meldung.
 */
internal suspend fun vertretungSeiteLaden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    vertretung: MutableState<Vertretungslage?>,
    meldung: MutableState<String?>,
    ohneNetzText: String,
    fehlerText: String,
) {
    // The flag is raised before the request and lowered after either outcome, so the UI can show
    // progress for the whole call.
    laedt.value = true
    sitzung.vertretung()
        .onSuccess {
            vertretung.value = it
            // On success a message left over from an earlier failed load is cleared. On failure
            // the previous vertretung value is kept, so the last loaded situation stays visible
            // beneath the error.
            meldung.value = null
        }
        .onFailure { meldung.value = if (ohneNetz(it)) ohneNetzText else fehlerText }
    laedt.value = false
}

/** Startet [vertretungSeiteLaden] im gegebenen Scope. */
internal fun vertretungSeiteNeuLaden(
    scope: CoroutineScope,
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    vertretung: MutableState<Vertretungslage?>,
    meldung: MutableState<String?>,
    ohneNetzText: String,
    fehlerText: String,
) {
    // launch returns at once, and the result reaches the UI only through the state holders. The
    // load runs for as long as the given scope lives.
    scope.launch {
        vertretungSeiteLaden(sitzung, laedt, vertretung, meldung, ohneNetzText, fehlerText)
    }
}

/**
 * Inhalt der Vertretungsseite: Quittung, Meldung, offene Anfragen und Lücken.
 */
@Composable
internal fun vertretungSeiteInhalt(
    quittung: MutableState<Pair<Boolean, String>?>,
    meldung: MutableState<String?>,
    vertretung: MutableState<Vertretungslage?>,
    dialog: MutableState<Pair<Anfrage, Boolean>?>,
    sendet: MutableState<Boolean>,
    lueckeOeffnen: (Unterseite.Luecke) -> Unit,
) {
    // Quittung über der Liste.
    quittung.value?.let { (ok, text) ->
        if (ok) Bestaetigung(text) else Meldung(text)
    }
    meldung.value?.let { Meldung(it) }
    // With nothing loaded yet, the placeholder appears only when no message is showing, so an
    // error text is not joined by the "not yet" state. The return then ends this composable early.
    val v = when (val nv = vertretung.value) {
        null -> {
            if (meldung.value == null)
                Leerzustand(stringResource(R.string.ap_noch_nicht))
            return
        }
        else -> nv
    }

    // When both lists are empty, only the empty state shows, because the two blocks below render
    // nothing.
    if (v.anfragen.isEmpty() && v.luecken.isEmpty())
        Leerzustand(stringResource(R.string.vt_leer), stringResource(R.string.vt_leer_text))

    if (v.anfragen.isNotEmpty()) {
        Kopf(stringResource(R.string.vt_anfragen_kopf))
        for (anfrage in v.anfragen)
            Kasten(fehler, 2) { VertretungAnfrageKarte(anfrage, dialog, sendet) }
    }
    if (v.luecken.isNotEmpty()) {
        Kopf(stringResource(R.string.vt_luecken_kopf))
        val oeffnen = stringResource(R.string.vt_luecke_ansehen)
        // Nur Lücken mit Termin und Bereich lassen sich antippen.
        for (luecke in v.luecken) {
            // A gap is clickable only when both checks pass. For example, terminId 0, or
            // bereichKurz made only of blanks, leaves the card with a plain Modifier and no click
            // handler.
            val offen = luecke.terminId > 0 && luecke.bereichKurz.isNotBlank()
            // The border uses umgangKante only when bereichKurz is exactly "umg"; every other gap
            // gets kartenlinie.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .then(
                        if (offen) {
                            // The lambda is remembered with the callback and the gap as keys. It
                            // stays the same object across recompositions and is rebuilt when
                            // either key changes.
                            val klick = remember(lueckeOeffnen, luecke) {
                                { rootLueckeKlick(lueckeOeffnen, luecke) }
                            }
                            Modifier.clickable(
                                onClickLabel = oeffnen, role = Role.Button, onClick = klick,
                            )
                        } else Modifier,
                    ),
                shape = kartenForm,
                colors = CardDefaults.cardColors(containerColor = karte),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp,
                    if (luecke.bereichKurz == "umg") umgangKante else kartenlinie),
            ) { VertretungLueckeInhalt(luecke) }
        }
        // This hint follows the gap list whenever any gaps exist, even when none of them is
        // clickable.
        Text(stringResource(R.string.vt_luecke_tippen),
            color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
    }
}
