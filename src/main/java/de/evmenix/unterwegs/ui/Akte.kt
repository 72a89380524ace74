/*
 * Builds the Compose screens for a case file: an entry block with two navigation rows, a history
 * page and a documents page. The two pages are filled from JSON that Sitzung.lesen returns for
 * paths under akte/. Both pages follow one pattern: a LaunchedEffect keyed on the page object and
 * a retry counter loads data into remembered MutableState holders, and the body then shows a
 * loading hint, an error with a retry button, an empty state, or content from those holders. An id
 * starting with "fam-" marks family help, which adds the hours account and month summaries and
 * switches several texts. Shared helpers format hours and dates with DEUTSCH and set semantics so
 * screen readers read each block as one sentence.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.tonAmber
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.trennlinie
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Der Akten-Block: Überschrift und eine Karte mit den Zeilen zu Verlauf und Unterlagen. */
@Composable
fun AkteBlock(familienhilfe: Boolean, onVerlauf: () -> Unit, onUnterlagen: () -> Unit) {
    Text(
        stringResource(R.string.ak_kopf),
        color = tinte,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(top = 6.dp)
            .semantics { heading() },
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        Column(Modifier.padding(vertical = 4.dp)) {
            // The first row's label depends on familienhilfe; both rows pass aktiv = false and
            // only forward the click to the caller's callback.
            Zeile(
                stringResource(
                    if (familienhilfe) R.string.ak_verlauf else R.string.dk_geschrieben_kopf
                ),
                R.drawable.ic_dokumentation,
                aktiv = false,
                onClick = onVerlauf
            )
            HorizontalDivider(
                Modifier.padding(horizontal = 10.dp),
                thickness = 1.dp,
                color = trennlinie
            )
            Zeile(
                stringResource(R.string.ak_unterlagen),
                R.drawable.ic_datei,
                aktiv = false,
                onClick = onUnterlagen
            )
        }
    }
}

/** Die Stundenzahl lesbar: ganze Zahlen ohne Komma, Bruchteile mit einer Nachkommastelle. */
fun stunden(h: Double): String =
    if (abs(h - kotlin.math.round(h)) < 0.005)
        /**
         * Values within 0.005 of a whole number print without decimals: 7.0 and 6.998 both give
         * "7", while 7.5 takes the one-decimal branch in the DEUTSCH format. Callers add their own
         * sign glyph and pass absolute values for differences.
         */
        kotlin.math.round(h).toLong().toString()
    else
        "%.1f".format(DEUTSCH, h)

/** Ein „2026-07" als Monatsname mit Jahr; lässt es sich nicht lesen, bleibt der Text unverändert. */
private fun monatName(ym: String): String =
    runCatching {
        // YearMonth.parse accepts only yyyy-MM text; anything else throws, and runCatching returns
        // the input unchanged, so a malformed key still appears as a heading. LLLL selects the
        // standalone month name.
        YearMonth.parse(ym)
            .format(DateTimeFormatter.ofPattern("LLLL yyyy", DEUTSCH))
    }.getOrDefault(ym)

/** Ein „2026-07-03" als „Fr., 03.07.2026"; lässt es sich nicht lesen, bleibt der Text unverändert. */
private fun String.tagWort(): String =
    runCatching { LocalDate.parse(this).format(DateTimeFormatter.ofPattern("EE, dd.MM.yyyy", DEUTSCH)) }
        .getOrDefault(this)

/** Name der Akte und ihr Bereich, als Überschrift ausgezeichnet. */
@Composable
private fun Namenszeile(name: String, bereich: String) {
    // Blank parts are dropped before joining, so a missing bereich yields just the name without a
    // dangling separator.
    Text(
        listOf(name, bereich).filter { it.isNotBlank() }.joinToString(" · "),
        color = tinteLeise,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.semantics { heading() }
    )
}

/** Die Überschrift eines Abschnitts der Unterlagen. */
@Composable
private fun Abschnittskopf(text: String) {
    Text(
        text,
        color = tinte,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
    )
}

/** Die scrollbare Inhaltsspalte aller Akten-Seiten. */
@Composable
private fun AkteSeitenrahmen(innen: PaddingValues, inhalt: @Composable () -> Unit) {
    // innen is applied outside the scroll so content never scrolls under the surrounding bars,
    // while the 16/8 dp padding and imePadding belong to the scrolled content and leave room above
    // an open keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .padding(innen)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { inhalt() }
}

/** Eine Karte mit dem Innenabstand der Akte. */
@Composable
private fun AkteKarte(modifier: Modifier = Modifier, inhalt: @Composable () -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            inhalt()
        }
    }
}

/* ================================================================== Verlauf
 *
 * Die Verlaufsseite einer Akte: bei der Familienhilfe das Stundenkonto,
 * darunter die Dokumentationen nach Monaten. */

@Composable
fun VerlaufSeite(sitzung: Sitzung, s: DokuSeite.Verlauf, innen: PaddingValues, onSeite: (DokuSeite) -> Unit) {
    // Family help is recognised only by the fixed "fam-" prefix of the id; for other files the
    // verlauf request and the hours account are skipped.
    val familienhilfe = s.akte.startsWith("fam-")
    // Holds the verlauf answer with its "konto" and "monate" parts; stays null for non-family
    // files and after a failed request.
    val verlaufJson = remember { mutableStateOf<JSONObject?>(null) }
    val eintraege = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Mirrors the server's flag that older entries exist beyond those loaded; it drives both the
    // reload button and the month cut-off below.
    val weitere = remember { mutableStateOf(false) }
    // Bis alles geladen ist, steht ein Ladehinweis statt der Liste.
    val geladen = remember { mutableStateOf(false) }
    val fehlerMeldung = remember { mutableStateOf<String?>(null) }
    // Erhöhen lädt die Seite über den LaunchedEffect neu.
    val zaehler = remember { mutableStateOf(0) }
    // This scope belongs to the composition, so a reload started by the button is cancelled when
    // the page leaves the screen.
    val scope = rememberCoroutineScope()
    // Texts are resolved here because stringResource is composable and cannot be called inside the
    // effect or the loader functions.
    val keinNetz = stringResource(R.string.ak_verlauf_ohne_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    // Keyed on s and zaehler, so switching pages or pressing retry cancels a running load and
    // starts over.
    LaunchedEffect(s, zaehler.value) {
        // The list must be emptied first because dokusLaden appends; without this a retry would
        // show every entry twice.
        eintraege.value = emptyList()
        fehlerMeldung.value = null
        if (familienhilfe) {
            sitzung.lesen("akte/${s.akte}/verlauf")
                .onSuccess { verlaufJson.value = it }
                .onFailure {
                    fehlerMeldung.value = if (it.ohneNetz()) keinNetz else serverFehler
                }
        }
        // This runs only after the verlauf request has finished. An error message that one set
        // is kept even when the entries load.
        val verlaufFehler = fehlerMeldung.value
        // ab = 0 requests the first batch of entries.
        dokusLaden(sitzung, s, eintraege, weitere, fehlerMeldung, keinNetz, serverFehler, 0)
        if (verlaufFehler != null) fehlerMeldung.value = verlaufFehler
        // Set only after both requests have ended, successful or not, so the loading hint also
        // disappears on failure.
        geladen.value = true
    }
    AkteSeitenrahmen(innen) {
        Namenszeile(s.titel, s.bereich)

        // The message and retry button sit above everything else, including the loading hint and
        // any content already loaded.
        fehlerMeldung.value?.let { meldung ->
            Meldung(meldung)
            // Resetting geladen brings the loading hint back while the effect reruns with the new
            // counter.
            Zweitknopf(
                stringResource(R.string.ak_noch_einmal),
                { geladen.value = false; zaehler.value += 1 }
            )
        }

        if (!geladen.value) {
            Leerzustand(stringResource(if (familienhilfe) R.string.ak_verlauf_laedt else R.string.ak_dokus_laedt))
            return@AkteSeitenrahmen
        }

        // The account card appears only when the verlauf answer contains a "konto" object.
        verlaufJson.value?.optJSONObject("konto")?.let { Stundenkonto(it) }

        Zweitknopf(
            stringResource(R.string.dk_nachtragen),
            { onSeite(DokuSeite.Nachtragen(s.akte, s.titel)) },
            Modifier.fillMaxWidth(),
        )

        // Monate aus dem Verlauf und aus den geladenen Dokumentationen zusammen.
        val monate = objekte(verlaufJson.value?.optJSONArray("monate")).associateBy { it.optString("monat") }
        // The first seven characters of a yyyy-MM-dd datum form the yyyy-MM key that matches the
        // verlauf months.
        val nachMonat = eintraege.value.groupBy { it.optString("datum").take(7) }
        // Solange weitere Einträge folgen, nur Monate bis zum ältesten geladenen Eintrag zeigen.
        val grenze = if (weitere.value) eintraege.value.lastOrNull()?.optString("datum")?.take(7) else null
        // Zero-padded yyyy-MM strings compare in date order, so the >= test and the sorted set
        // work on plain text, and reversing puts the newest month first. The length check drops
        // blank or malformed keys, and the set merges months found in both sources.
        val monatKeys = (monate.keys + nachMonat.keys)
            .filter { it.length == 7 && (grenze == null || it >= grenze) }
            .toSortedSet().reversed()
        // The empty state shows only without an error; family help with a loaded verlauf gets the
        // history wording, every other case the documentation wording.
        if (monatKeys.isEmpty() && fehlerMeldung.value == null) {
            if (familienhilfe && verlaufJson.value != null) {
                Leerzustand(stringResource(R.string.ak_verlauf_leer))
            } else {
                Leerzustand(
                    stringResource(if (familienhilfe) R.string.dk_geschrieben_leer else R.string.ak_dokus_leer_umgang),
                    stringResource(R.string.ak_dokus_leer_text),
                )
            }
        }
        monatKeys.forEach { ym ->
            Monatskopf(ym, monate[ym])
            // A month can come from verlauf alone, so its entry list may be empty and then shows
            // the month-empty note under the header.
            val liste = nachMonat[ym].orEmpty()
            if (liste.isEmpty()) {
                Text(
                    stringResource(R.string.ak_monat_leer),
                    color = tinteLeise, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Tapping opens the entry by its id, titled with the formatted day and the "art" text.
            liste.forEach { e ->
                DokuZeile(e) { onSeite(DokuSeite.Eintrag(e.optString("id"), "${e.optString("datum").tagWort()} · ${e.optString("art")}")) }
            }
        }
        if (weitere.value) {
            val nachladen = stringResource(R.string.ak_aeltere_dokus)
            Zweitknopf(
                nachladen,
                {
                    // The loader runs in the composition scope with the same state holders, so
                    // results appear in this page's lists.
                    scope.launch {
                        dokusNachladen(sitzung, s, eintraege, weitere, fehlerMeldung, keinNetz, serverFehler)
                    }
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Lädt die Dokumentationen der Akte ab der Stelle [ab] und hängt sie an die bisherigen an. */
internal suspend fun dokusLaden(
    sitzung: Sitzung,
    verlauf: DokuSeite.Verlauf,
    eintraege: MutableState<List<JSONObject>>,
    weitere: MutableState<Boolean>,
    fehlerMeldung: MutableState<String?>,
    keinNetz: String,
    serverFehler: String,
    ab: Int,
) {
    // The page offset ab goes into the query; the answer's "eintraege" are appended to the current
    // list.
    sitzung.lesen("akte/${verlauf.akte}?ab=$ab")
        .onSuccess { d ->
            eintraege.value = eintraege.value + objekte(d.optJSONArray("eintraege"))
            // optBoolean yields false when the flag is missing, which hides the reload button and
            // lifts the month cut-off.
            weitere.value = d.optBoolean("weitere")
            // A successful page clears an earlier error; VerlaufSeite puts back one left by the
            // verlauf request.
            fehlerMeldung.value = null
        }
        .onFailure {
            // On failure the list and weitere keep their values, so entries already loaded stay
            // visible under the message.
            fehlerMeldung.value = if (it.ohneNetz()) keinNetz else serverFehler
        }
}

/** Das Stundenkonto: die Abweichung gross, darunter geleistete, bewilligte Stunden und Kontakte. */
@Composable
private fun Stundenkonto(konto: JSONObject) {
    // A missing "wert" counts as 0 and falls in the neutral band.
    val diff = konto.optDouble("wert", 0.0)
    // Differences within ±0.05 hours count as exact here; this band is wider than the 0.005 used
    // by stunden and Monatskopf.
    val lage = stringResource(
        when {
            diff < -0.05 -> R.string.ak_weniger
            diff > 0.05 -> R.string.ak_mehr
            else -> R.string.ak_genau
        }
    )
    // Only a deficit uses the amber tone; surplus and exact both use blue.
    val wertFarbe = (if (diff < -0.05) tonAmber else tonBlau).zahl
    val seitStr = konto.optString("seit")
    AkteKarte {
        Text(
            if (seitStr.isNotBlank()) stringResource(R.string.ak_konto_kopf, seitStr)
            else stringResource(R.string.ak_konto_kopf_ohne),
            color = tinteLeise,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        // Zahl und Lage werden als ein Satz vorgelesen.
        Row(
            Modifier
                .clearAndSetSemantics {
                    // Example: wert −1.5 is read as "minus", stunden(1.5), "Stunden" and the lage
                    // text, while the visible row shows the sign glyph and "h".
                    contentDescription = (when {
                        diff < -0.05 -> "minus "
                        diff > 0.05 -> "plus "
                        else -> ""
                    }) + "${stunden(abs(diff))} Stunden, $lage"
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                when {
                    // The visible minus is the typographic sign, not a hyphen, and stunden always
                    // receives a non-negative value here.
                    diff < -0.05 -> "−${stunden(-diff)} h"
                    diff > 0.05 -> "+${stunden(diff)} h"
                    else -> "±${stunden(abs(diff))} h"
                },
                color = wertFarbe,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                lage,
                color = tinteLeise,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 1.dp),
            )
        }
        // Missing ist or soll count as 0 hours; kontakte uses optInt, which gives 0 when absent.
        KontoZeile(
            stringResource(R.string.ak_geleistet),
            "${stunden(konto.optDouble("ist", 0.0))} h",
            "${stunden(konto.optDouble("ist", 0.0))} Stunden",
        )
        KontoZeile(
            stringResource(R.string.ak_bewilligt),
            "${stunden(konto.optDouble("soll", 0.0))} h",
            "${stunden(konto.optDouble("soll", 0.0))} Stunden",
        )
        KontoZeile(
            stringResource(R.string.ak_kontakte),
            "${konto.optInt("kontakte")}",
            "${konto.optInt("kontakte")}",
        )
    }
}

/**
 * One label and value row of the account card. The label takes the remaining width so the value
 * sits at the end, and ansage replaces both texts for screen readers, so "h" can be spoken as
 * "Stunden".
 */
@Composable
private fun KontoZeile(wort: String, zahl: String, ansage: String) {
    // Wort und Zahl werden zusammen als eine Zeile vorgelesen.
    Row(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { contentDescription = "$wort: $ansage" },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            wort,
            color = tinteLeise,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Text(
            zahl,
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Renders a month heading and, when verlauf has data z for that month, a summary line; without z
 * only the month name is shown.
 */
@Composable
private fun Monatskopf(ym: String, z: JSONObject?) {
    Text(
        monatName(ym),
        color = tinte,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
    )
    if (z == null) return
    val ist = z.optDouble("ist", 0.0)
    // soll is null when the key is absent or JSON null, which selects the no-approval wording
    // instead of a comparison.
    val soll = if (z.isNull("soll")) null else z.optDouble("soll", 0.0)
    val n = z.optInt("kontakte")
    val aus = z.optInt("ausgefallen")
    val laeuft = z.optBoolean("laeuft")
    val laeuftNoch = stringResource(R.string.ak_laeuft_noch)
    val keineBewilligung = stringResource(R.string.ak_keine_bewilligung)
    // Example: n = 3 and aus = 1 give "3 Kontakte, 1 ausgefallen"; n = 0 gives "keine Kontakte".
    val kontakte = when {
        n == 0 -> "keine Kontakte"
        n == 1 -> "1 Kontakt"
        else -> "$n Kontakte"
    } + if (aus > 0) ", $aus ausgefallen" else ""
    // Kurzform für die Anzeige, ausgeschriebene Form für die Ansage.
    val monatKompakt = buildList {
        // Example: ist 12, soll 10 gives "12 von 10 h · +2 h"; equal values still show a
        // difference of "±0 h".
        if (soll != null) {
            add("${stunden(ist)} von ${stunden(soll)} h")
            val d = ist - soll
            add((if (d < -0.005) "−" else if (d > 0.005) "+" else "±") +
                "${stunden(abs(d))} h")
        } else {
            add("${stunden(ist)} h")
            add(keineBewilligung)
        }
        add(kontakte)
        if (laeuft) add(laeuftNoch)
    }.joinToString(" · ")
    val monatAnsage = buildList {
        if (soll != null) {
            add("${stunden(ist)} von ${stunden(soll)} Stunden geleistet")
            val d = ist - soll
            // The spoken form leaves the difference out when it is within 0.005, so equal values
            // are read without a zero difference.
            if (abs(d) > 0.005)
                add("${stunden(abs(d))} Stunden ${if (d < 0) "weniger" else "mehr"}")
        } else add("${stunden(ist)} Stunden geleistet, $keineBewilligung")
        add(kontakte)
        if (laeuft) add(laeuftNoch)
    }.joinToString(", ")
    Text(
        monatKompakt,
        color = tinteLeise,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.clearAndSetSemantics { contentDescription = monatAnsage },
    )
}

/**
 * A clickable card for one documentation: the first line shows day, time and kind, and the second
 * shows its status, reason and author.
 */
@Composable
private fun DokuZeile(e: JSONObject, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            // ganze Karte klickbar, als Button ausgezeichnet
            .clickable(onClick = onClick, role = Role.Button),
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        Column(
            // Eine Dokumentation wird als ein Element vorgelesen.
            Modifier
                .padding(14.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "${e.optString("datum").tagWort()}, ${e.optString("zeit")} · ${e.optString("art")}",
                color = tinte,
                style = MaterialTheme.typography.titleSmall,
            )
            // Der Server meldet "fertig"; angezeigt wird "dokumentiert".
            val stand = e.optString("stand").let { if (it == "fertig") "dokumentiert" else it }
            // grund is skipped when null or blank, and other blank parts are dropped too; a set
            // warnsignal switches the line to the error colour.
            Text(
                listOf(stand, e.optString("grund").takeUnless { e.isNull("grund") || it.isBlank() }, e.optString("wer"))
                    .filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                color = if (e.optBoolean("warnsignal")) fehler else tinteLeise,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/* ================================================================== Unterlagen */

@Composable
fun UnterlagenSeite(sitzung: Sitzung, s: DokuSeite.Unterlagen, innen: PaddingValues, onSeite: (DokuSeite) -> Unit) {
    // Same "fam-" test as the history page; here it only switches the empty-state texts.
    val familienhilfe = s.akte.startsWith("fam-")
    val daten = remember { mutableStateOf<JSONObject?>(null) }
    val fehlerMeldung = remember { mutableStateOf<String?>(null) }
    // Erhöhen lädt die Seite über den LaunchedEffect neu.
    val zaehler = remember { mutableStateOf(0) }
    val keinNetz = stringResource(R.string.ak_unterlagen_ohne_netz)
    val serverFehler = stringResource(R.string.fehler_server)
    // Unlike the history page, the data is not cleared before a reload, so earlier content stays
    // visible during a retry.
    LaunchedEffect(s, zaehler.value) {
        fehlerMeldung.value = null
        sitzung.lesen("akte/${s.akte}/unterlagen")
            .onSuccess { daten.value = it }
            .onFailure {
                fehlerMeldung.value = if (it.ohneNetz()) keinNetz else serverFehler
            }
    }
    AkteSeitenrahmen(innen) {
        Namenszeile(s.titel, s.bereich)

        fehlerMeldung.value?.let { meldung ->
            Meldung(meldung)
            Zweitknopf(
                stringResource(R.string.ak_noch_einmal),
                { zaehler.value += 1 }
            )
        }

        val d = daten.value
        // Without data the page shows the loading hint, or only the message and retry button when
        // an error is set.
        if (d == null) {
            if (fehlerMeldung.value == null) {
                Leerzustand(stringResource(R.string.ak_unterlagen_laedt))
            }
            return@AkteSeitenrahmen
        }

        // Missing arrays become empty lists, and a missing wasserzeile yields an empty string that
        // is passed on unchanged when a document opens.
        val eintraege = objekte(d.optJSONArray("eintraege"))
        val entbindungen = objekte(d.optJSONArray("entbindungen"))
        val kinderschutz = d.optJSONArray("kinderschutz").texte()
        val wasserzeile = d.optString("wasserzeile")

        // Child-protection lines come before all documents and are shown even when both lists are
        // empty.
        kinderschutz.forEach { zeile ->
            Text(zeile, color = tinte, style = MaterialTheme.typography.bodyMedium)
        }

        // The empty state needs both documents and releases to be empty.
        if (eintraege.isEmpty() && entbindungen.isEmpty()) {
            Leerzustand(
                stringResource(if (familienhilfe) R.string.ak_unterlagen_leer_fh else R.string.ak_unterlagen_leer_umg),
                stringResource(
                    if (familienhilfe) R.string.ak_unterlagen_leer_fh_text else R.string.ak_unterlagen_leer_umg_text
                ),
            )
        }

        // Ein Abschnittskopf, sobald sich das Fach (bzw. "Informationen") ändert.
        val informationen = stringResource(R.string.ak_informationen)
        // Holds the heading of the previous entry so the loop can detect a change.
        var letzterKopf = ""
        eintraege.forEach { e ->
            val info = e.optString("art") == "information"
            val kopf = if (info) informationen else e.optString("fach")
            // Entries keep the server's order, and a heading is drawn whenever it differs from the
            // previous entry. Entries of one fach must therefore arrive together to share one
            // heading; a fach that comes back later gets a second one.
            if (kopf != letzterKopf) {
                Abschnittskopf(kopf)
                letzterKopf = kopf
            }
            // Opening passes the file id, the document id, its title and the response's
            // wasserzeile to the document page.
            UnterlageKarte(e, info) {
                onSeite(DokuSeite.Unterlage(s.akte, e.optString("id"), e.optString("titel"), wasserzeile))
            }
        }

        if (entbindungen.isNotEmpty()) {
            Abschnittskopf(stringResource(R.string.ak_entbindungen))
            entbindungen.forEach { e ->
                AkteKarte(Modifier.semantics(mergeDescendants = true) {}) {
                    Text(e.optString("stelle"), color = tinte, style = MaterialTheme.typography.titleSmall)
                    Text(
                        e.optString("stand"),
                        color = if (e.optBoolean("gilt")) tinte else tinteLeise,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun UnterlageKarte(e: JSONObject, info: Boolean, onOeffnen: () -> Unit) {
    val titel = e.optString("titel")
    // nur_web replaces the PDF size with a notice and, together with info, decides what the detail
    // line shows.
    val nurWeb = e.optBoolean("nur_web")
    val nurWebText = stringResource(R.string.ak_nur_web)
    AkteKarte {
        Column(
            Modifier.semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(titel, color = tinte, style = MaterialTheme.typography.titleSmall)
            // Das Datum als TT.MM.JJJJ; lässt es sich nicht lesen, bleibt es wie geliefert.
            val datum = e.optString("datum").takeUnless { e.isNull("datum") || it.isBlank() }?.let { roh ->
                runCatching {
                    // Only a yyyy-MM-dd value is reformatted to dd.MM.yyyy; anything unparsable is
                    // shown as delivered.
                    LocalDate.parse(roh).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                }.getOrDefault(roh)
            }
            // Information items list fach, then the date; documents list the receipt text with the
            // date and then "PDF" with the size unless nur_web is set. Example: a document with a
            // date and nur_web false gives the receipt text, then "PDF, " plus groesse of the byte
            // count.
            val zeile = buildList {
                if (info) {
                    add(e.optString("fach"))
                } else {
                    datum?.let { add(stringResource(R.string.ak_eingang, it)) }
                }
                if (info && datum != null) add(datum)
                if (nurWeb) add(nurWebText)
                else if (!info) add("PDF, ${groesse(e.optLong("groesse"))}")
            }.joinToString(" · ")
            Text(zeile, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            val text = e.optString("text")
            if (text.isNotBlank()) {
                Text(text, color = tinte, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Only documents, never information items, get the open button, and only when the server
        // sets "oeffnen"; its description names the title for screen readers.
        if (!info && e.optBoolean("oeffnen")) {
            Zweitknopf(
                stringResource(R.string.ak_pdf_oeffnen),
                onOeffnen,
                Modifier.padding(top = 4.dp),
                R.drawable.ic_datei,
                beschreibung = stringResource(R.string.ak_pdf_oeffnen_wen, titel),
            )
        }
    }
}
