package de.evmenix.unterwegs.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ModAuslaufend
import de.evmenix.unterwegs.daten.ModListe
import de.evmenix.unterwegs.daten.ModPaar
import de.evmenix.unterwegs.daten.ModZeile
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun PaarSeite(
    sitzung: Sitzung,
    fall: Int,
    ende: String,
    onZurueck: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch. While it is null, the dialog text shows an
    // empty name.
    var paar by remember { mutableStateOf<ModPaar?>(null) }
    val text = remember { mutableStateOf("") }
    val grund = remember { mutableStateOf("") }
    // This holder and the others below are created here and handed to paarSeiteInhalt, so their
    // values survive recompositions of the content.
    val satz = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val laeuft = remember { mutableStateOf(false) }
    val dialogOffen = remember { mutableStateOf(false) }
    // This counter is a key of the polling effect. Raising it cancels the current wait and
    // restarts the loop, which fetches the pair at once instead of after the rest of the 15 s.
    val paarPruefen = remember { mutableIntStateOf(0) }
    // This is also a key of the effect. Setting it to true cancels the running loop, and the
    // restarted effect skips the while loop, so polling stops at once rather than at the next
    // check.
    val zu = remember { mutableStateOf(false) }
    // The system back gesture takes the same path as leaving by the server reply. In
    // ModerationSeite that clears offen and shows the list again.
    BackHandler(onBack = onZurueck)
    // Fragt das Paar alle 15 s neu ab, solange die Seite nicht zu ist;
    // meldet der Server "nicht_da", geht es zurück.
    LaunchedEffect(fall, paarPruefen.intValue, zu.value) {
        while (!zu.value) {
            // A success replaces paar, which recomputes eingang. Failures with any other message
            // keep the last pair on screen, and the loop keeps polling.
            sitzung.modPaar(fall).onSuccess { p -> paar = p }
                .onFailure { if (it.message == "nicht_da") onZurueck() }
            delay(15_000)
        }
    }
    // Nur fremde, nicht zurückgehaltene Einträge zählen als Eingang.
    val eingang = remember(paar) {
        // Ids get an "m" prefix, and a blank text falls back to the file name. For example, text "
        // " with datei "a.pdf" yields "a.pdf". A null paar gives a null list.
        paar?.verlauf?.filter { !it.ich && !it.zurueckgehalten }
            ?.map { Eingang("m" + it.id, it.wer, it.text.ifBlank { it.datei }) }
    }
    // The result is recomputed from eingang on every change of paar. It is both provided to the
    // content below and passed to NachrichtenAnsage.
    val ankunft = rememberAnkunft(eingang)
    Box(modifier = Modifier.fillMaxSize()) {
    // Content below reads ankunft through localAufleuchten rather than as a parameter.
    CompositionLocalProvider(localAufleuchten provides ankunft) {
    paarSeiteInhalt(onZurueck, ende, scope, sitzung, fall, paar, satz,
        zu, text, grund, laeuft,
        paarPruefen, dialogOffen)
    }
    // NachrichtenAnsage is drawn after the content in the same Box, so it sits on top of it.
    NachrichtenAnsage(ankunft)
    }
    // In the code here, only the dialog's own buttons and its dismissal set the flag back to
    // false.
    if (dialogOffen.value) {
        AlertDialog(
            onDismissRequest = { dialogOffen.value = false },
            confirmButton = { bestaetigungsInhalt(scope, sitzung, fall, onZurueck, dialogOffen) },
            dismissButton = { abbrechenKnopf(dialogOffen) },
            title = { dialogTitel() },
            text = {
                textInhalt(paar)
            },
        )
    }
}

/**
 * Die Seite der Moderation: die Liste aus GET moderation (Anfragen, Paare, wartende und beendete,
 * dazu die Fristen, die bald enden), Abmelden, und für ein gewähltes Paar dessen [PaarSeite].
 */
@Composable
fun ModerationSeite(sitzung: Sitzung) {
    // Requests are accepted and declined in coroutines of this scope, so leaving the screen
    // cancels them.
    val scope = rememberCoroutineScope()
    // Das offene Paar: Fall und Fristende (leer, wenn die Frist nicht bald endet).
    var offen by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var liste by remember { mutableStateOf<ModListe?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Jede Antwort auf eine Anfrage zählt hoch und lädt die Liste neu.
    val neu = remember { mutableIntStateOf(0) }
    // While a pair is open, only PaarSeite is composed. The early return drops the list and its
    // effect from composition, so going back composes them anew and the effect fetches again.
    offen?.let { (fall, ende) ->
        PaarSeite(sitzung, fall, ende) { offen = null }
        return
    }
    // Auch beim Zurückkommen von einem Paar neu laden.
    LaunchedEffect(neu.intValue) {
        // A success clears an older error. A failure keeps the last list visible below the error
        // message.
        sitzung.modListe().onSuccess { liste = it; fehler = null }.onFailure { fehler = it.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.mod_titel),
                    color = tinte,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                liste?.let { Text(it.name, color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
            }
            TextButton(onClick = { sitzung.moderatorAbmelden() }, content = ComposableSingletonsMeVerbindenKt.`lambda-2`)
        }
        fehler?.let { Meldung(fehlerSatz(it)) }
        val l = liste
        // The spinner shows only while there is neither a list nor an error. With an error and no
        // list, only the message appears.
        if (l == null) {
            if (fehler == null) EvmenixSchleife()
            return@Column
        }
        // The requests heading appears only when there are requests. The pairs heading below is
        // always shown, with a "none" text when that list is empty.
        if (l.anfragen.isNotEmpty()) ModAbschnitt(stringResource(R.string.mod_anfrage_titel))
        l.anfragen.forEach { a ->
            Column(ModKarte(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(a.eltern, color = tinte, style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.mod_anfrage_satz, wann(a.am, "dd.MM.yyyy")), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions receive neu, which counts up after an answer and so triggers a
                    // new load of the list.
                    Hauptknopf(stringResource(R.string.mod_zusagen), { scope.launch { moderationAnnehmen(sitzung, a, neu) } })
                    Zweitknopf(stringResource(R.string.mod_absagen), { scope.launch { moderationAblehnen(sitzung, a, neu) } })
                }
            }
        }
        ModAbschnitt(stringResource(R.string.mod_paare))
        if (l.paare.isEmpty()) Text(stringResource(R.string.mod_keine), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
        // The deadline is matched by fall, and only the first match is used. With no match the row
        // gets null and opens with an empty end string.
        l.paare.forEach { z -> PaarZeile(z, l.auslaufend.firstOrNull { it.fall == z.fall }) { offen = it } }
        if (l.wartend.isNotEmpty()) ModAbschnitt(stringResource(R.string.mod_wartend))
        // Waiting pairs never get a deadline, so they always open with an empty end string and
        // show no warning.
        l.wartend.forEach { z -> PaarZeile(z, null) { offen = it } }
        if (l.beendet.isNotEmpty()) ModAbschnitt(stringResource(R.string.mod_beendet))
        // Ended entries use ModKarte without onClick, so they cannot be opened.
        l.beendet.forEach { b ->
            Column(ModKarte()) {
                Text(b.eltern, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
                Text(wann(b.am, "dd.MM.yyyy"), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The heading semantics let accessibility services jump between the sections.
 */
@Composable
private fun ModAbschnitt(titel: String) = Text(
    titel,
    color = tinte,
    style = MaterialTheme.typography.titleMedium,
    modifier = Modifier.padding(top = 6.dp).semantics { heading() },
)

/**
 * The clickable is applied before the padding, so the whole card, padding included, reacts to
 * taps. Without onClick no click modifier is added.
 */
private fun ModKarte(onClick: (() -> Unit)? = null) = Modifier
    .fillMaxWidth()
    .background(karte, kartenForm)
    .border(1.dp, kartenlinie, kartenForm)
    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    .padding(12.dp)

/** Ein Paar der Liste; öffnet es mit dem Ende seiner Frist, wenn diese bald endet. */
@Composable
private fun PaarZeile(z: ModZeile, frist: ModAuslaufend?, oeffnen: (Pair<Int, String>) -> Unit) {
    // For example, z.fall 7 with frist.am X calls oeffnen(7 to X). Without a deadline, it calls
    // oeffnen(7 to "").
    Column(ModKarte { oeffnen(z.fall to (frist?.am ?: "")) }, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(z.eltern, color = tinte, style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.mod_seit, wann(z.seit, "dd.MM.yyyy")), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        frist?.let {
            // rest both picks the plural form and fills in the shown number.
            Text(pluralStringResource(R.plurals.mod_auslaufend_liste, it.rest, it.rest), color = warnen, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** „Moderation beenden“ im Fenster: schließt es, beendet und geht zurück zur Liste. */
@Composable
private fun bestaetigungsInhalt(
    scope: CoroutineScope,
    sitzung: Sitzung,
    fall: Int,
    onZurueck: () -> Unit,
    dialogOffen: MutableState<Boolean>,
) = TextButton(
    onClick = {
        dialogOffen.value = false
        scope.launch { paarBeenden(sitzung, fall, onZurueck) }
    },
    content = ComposableSingletonsMeVerbindenKt.`lambda-6`,
)

/**
 * Cancelling only closes the dialog. Nothing is sent to the server.
 */
@Composable
private fun abbrechenKnopf(dialogOffen: MutableState<Boolean>) =
    TextButton(onClick = { dialogOffen.value = false }, content = ComposableSingletonsMeVerbindenKt.`lambda-7`)

/**
 * The title content is shared from a single stored composable and takes no parameters.
 */
@Composable
private fun dialogTitel() = ComposableSingletonsMeVerbindenKt.`lambda-8`()

/**
 * Before the pair has loaded, the confirmation text is built with an empty name.
 */
@Composable
private fun textInhalt(paar: ModPaar?) = Text(stringResource(R.string.mod_beenden_text, paar?.eltern ?: ""))
