/*
 * Loads a Luecke page into Compose state holders, either directly or launched in a caller's scope,
 * and keeps the loading flag true until the result is applied.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun ladenLuecke(
    sitzung: Sitzung,
    luecke: Unterseite.Luecke,
    laedt: MutableState<Boolean>,
    seite: MutableState<LueckeSeite?>,
    fehler: MutableState<String?>,
    nichtDa: MutableState<Boolean>,
    meldungOhneNetz: String,
    meldungFehler: String,
) {
    laedt.value = true
    val r = sitzung.luecke(luecke.bereich, luecke.terminId)
    // Success clears the error and not-available flags, so no stale message stays beside the new
    // page.
    r.onSuccess {
        seite.value = it
        fehler.value = null
        nichtDa.value = false
    }
    r.onFailure { e ->
        if (e.message == "nicht_da") { nichtDa.value = true; fehler.value = null }
        else fehler.value = if (e.ohneNetz()) meldungOhneNetz else meldungFehler
    }
    laedt.value = false
}

internal fun starteLadeLueckeSeite(
    scope: CoroutineScope,
    sitzung: Sitzung,
    luecke: Unterseite.Luecke,
    laedt: MutableState<Boolean>,
    seite: MutableState<LueckeSeite?>,
    fehler: MutableState<String?>,
    nichtDa: MutableState<Boolean>,
    meldungOhneNetz: String,
    meldungFehler: String,
) {
    // Returns at once; the state changes later, inside the launched coroutine.
    scope.launch {
        ladenLuecke(sitzung, luecke, laedt, seite, fehler, nichtDa, meldungOhneNetz, meldungFehler)
    }
}
