package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.LueckeSeite
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun laden(
    sitzung: Sitzung,
    luecke: Unterseite.Luecke,
    laedt: MutableState<Boolean>,
    seite: MutableState<LueckeSeite?>,
    fehler: MutableState<String?>,
    weg: MutableState<Boolean>,
    keinNetz: String,
    serverFehler: String,
) {
    laedt.value = true
    val e = withContext(Dispatchers.IO) { Material.laedtNachschlagen(Pfad(sitzung.code, luecke.pfad)) }
    // A 5xx answer keeps the actions available for another try. Any other rejected code, like a
    // missing network, ends the actions for this gap.
    when (val r = e.result) {
        is Result.Erfolg -> if (e.body.isNullOrBlank()) {
            // An empty reply counts as a network failure, not as a blank page.
            fehler.value = keinNetz; weg.value = true
        } else {
            seite.value = nimmLueckenSeite(e.body, luecke); fehler.value = null
        }
        is Result.Ungueltig -> { fehler.value = serverFehler; weg.value = r.code !in 500..599 }
        is Result.KeinNetz -> { fehler.value = keinNetz; weg.value = true }
    }
    laedt.value = false
}

@Composable
fun LueckeSeite(sitzung: Sitzung, luecke: Unterseite.Luecke, innen: PaddingValues) {
    val seite = remember { mutableStateOf<LueckeSeite?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val weg = remember { mutableStateOf(false) }

    // Vorgangswahl: andere Lücke (Seitenpfad), Eintrag und Woche
    val rfAndererSeite = remember { mutableStateOf<String?>(null) }
    val rfAndererEintrag = remember { mutableStateOf<String?>(null) }
    val dochNicht = remember { mutableStateOf(false) }
    val rfAndererWoche = remember { mutableStateOf<String?>(null) }

    // Rückfragen: einspringen bzw. Vertretung wieder frei machen
    val einspringen = remember { mutableStateOf(false) }
    val rfBestaetigt = remember { mutableStateOf(false) }
    val laedt = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    val nichtGesendet = stringResource(R.string.nicht_gesendet_netz)

    // Seite laden, sobald eine (neue) Lücke gezeigt wird.
    LaunchedEffect(luecke) {
        // Keyed on luecke only, so a new sitzung alone does not reload.
        laden(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
    }

    // Retry is offered only while reloading over a page that is already shown.
    Seite(
        innen = innen,
        wiederholen = laedt.value && seite.value != null,
        alWiederholen = { scope.launch { laden(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler) } },
    ) {
        Inhalt(ctx, seite.value)
        Rueckmeldung(fehler.value, rfBestaetigt.value)
        // Once set, only the content and the message stay. Choosing an entry and the actions are
        // hidden.
        if (weg.value) return@Seite

        KursEintrag(seite.value, rfAndererSeite.value, rfAndererEintrag.value) {
            rfAndererSeite.value = it?.seite
            rfAndererEintrag.value = it?.eintrag
            rfAndererWoche.value = it?.woche
        }
        // True when no page is loaded yet, or when no entry in moeglich matches the chosen page.
        val warBereitHierZuHuepfen =
            seite.value?.moeglich?.none { it.seite == rfAndererSeite.value } ?: true
        // rfBestaetigt is never reset here, so after one confirmed action the row stays hidden.
        // This stops a second send.
        if (!rfBestaetigt.value) {
            AktionZeile(seite.value, warBereitHierZuHuepfen,
                { einspringen.value = true },
                { dochNicht.value = true })
        }
    }

    val s = seite.value
    if (einspringen.value && s != null) {
        // Frage und Woche, leere Teile fallen weg.
        val vorgemerktWoechentlich = stringResource(R.string.vt_einspringen_frage)
        // With a blank woche, the question is just the resource text, with no trailing space.
        val frage = listOf(vorgemerktWoechentlich, s.woche)
            .filter { it.isNotBlank() }.joinToString(" ")
        val rfKnopf = stringResource(R.string.vt_luecke_ja)
        Rueckfrage(frage, rfKnopf,
            {
                einspringen.value = false
                // Set before launching, so the action row disappears in the same frame the dialog
                // closes.
                rfBestaetigt.value = true
                scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        // The other entry is used only when both page and entry are chosen. The
                        // week may still be null.
                        if (rfAndererEintrag.value != null && rfAndererSeite.value != null)
                            Material.einspringenAuf(Pfad(sitzung.code, rfAndererSeite.value!!), rfAndererEintrag.value!!, rfAndererWoche.value)
                        else Material.einspringen(Pfad(sitzung.code, luecke.pfad))
                    }
                    // Without network nothing was sent, so the page is not reloaded. Any other
                    // result reloads to show the server's state.
                    if (r is Result.KeinNetz) fehler.value = nichtGesendet
                    else laden(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
                }
            },
            { einspringen.value = false })
    }

    if (dochNicht.value && s != null) {
        Rueckfrage(
            stringResource(R.string.vt_doch_nicht_frage, s.fuer),
            stringResource(R.string.vt_doch_nicht_ja),
            {
                dochNicht.value = false
                rfBestaetigt.value = true
                scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        if (rfAndererEintrag.value != null && rfAndererSeite.value != null)
                            Material.vertretungAufFreiAuf(Pfad(sitzung.code, rfAndererSeite.value!!), rfAndererEintrag.value!!, rfAndererWoche.value)
                        else Material.vertretungAufFrei(Pfad(sitzung.code, luecke.pfad))
                    }
                    if (r is Result.KeinNetz) fehler.value = nichtGesendet
                    else laden(sitzung, luecke, laedt, seite, fehler, weg, keinNetz, serverFehler)
                }
            },
            { dochNicht.value = false })
    }
}
