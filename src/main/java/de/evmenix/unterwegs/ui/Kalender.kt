package de.evmenix.unterwegs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import de.evmenix.unterwegs.ui.theme.umgangKante
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import de.evmenix.unterwegs.ui.theme.zahl

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.delay

// Bausteine der Kalender-Ansichten: Monats- und Wochenleiste, Datumszeile,
// Tagesraster mit Terminblöcken und ganztägige Streifen.

/** Anzahl der Tagesblätter ab ERSTES_BLATT. */
const val KALENDER_BLAETTER = 40_000

/** Mindestdauer in Minuten, die ein Termin beim Anordnen belegt. */
private const val MINDESTMINUTEN = 56

/**
 * This gives German day and month names and the decimal comma in dauerText.
 */
private val DE: Locale = Locale.GERMANY

// Farben der Terminblöcke je Art: Fläche, Kante, Schrift.
private val TonFamilienhilfe = Blockton(Color(0xFFEAF1F6), Color(0xFF5B87A8), Color(0xFF254A66))
private val TonUmgang = Blockton(Color(0xFFF1EEF7), umgangKante, Color(0xFF3E3363))
private val TonDienst = Blockton(Color(0xFFEEF2EC), Color(0xFF7C9A72), Color(0xFF3C5636))
private val TonAusgefallen = Blockton(flaecheGefuellt, rand, tinteLeise)

// Höhe einer Stunde im Raster.
internal val STUNDE = 52.dp
// Breite der Zeitspalte links.
internal val ZEITSPALTE = 58.dp
// Luft oben über der ersten Stundenmarke.
internal val OBEN = 10.dp
private val BLOCKFORM = RoundedCornerShape(7.dp)
// Mindesthöhe eines Blocks.
private val MINDESTHOEHE = 48.dp
private val ERSTES_BLATT = LocalDate.of(2000, 1, 1)

/** Farben eines Termins: ausgefallen vor Umgang vor Dienst vor Familienhilfe. */
private fun ton(t: Termin): Blockton = when {
    t.stand == "ausgefallen" -> TonAusgefallen
    t.bereich == "Begleiteter Umgang" -> TonUmgang
    t.istDienst -> TonDienst
    else -> TonFamilienhilfe
}

/** "2,25 Std." — ohne überflüssige Nullen und ohne einsames Komma. */
private fun dauerText(min: Int): String {
    // Whole hours have no decimal places. Otherwise there are at most two, with a decimal comma
    // because of DE. Examples: 135 gives "2,25 Std.", 90 gives "1,5 Std.", 20 gives "0,33 Std.".
    val zahl = if (min % 60 == 0) {
        "${min / 60}"
    } else {
        "%.2f".format(DE, min / 60.0).trimEnd('0').trimEnd(',')
    }
    return "$zahl Std."
}

/** "09:30" — immer mit führender Null. */
internal fun uhrText(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

/** Minuten seit Mitternacht aus einer Uhrzeit wie "09:30", sonst null. */
private fun minuten(hhmm: String): Int? {
    // Any text LocalTime.parse rejects gives null, and anordnen then drops the entry.
    val t = runCatching { LocalTime.parse(hhmm) }.getOrNull() ?: return null
    return t.hour * 60 + t.minute
}

/** Ende der belegten Zeit: mindestens MINDESTMINUTEN nach Beginn. */
private fun belegtBis(p: Triple<Termin, Int, Int>): Int =
    maxOf(p.third, p.second + MINDESTMINUTEN)

/** Verteilt eine Gruppe überlappender Termine auf Spalten und leert die Gruppe. */
private fun abschliessen(gruppe: MutableList<Triple<Termin, Int, Int>>, ergebnis: MutableList<Platz>) {
    // Ende der belegten Zeit je Spalte
    val spaltenBis = mutableListOf<Int>()
    val spalten = mutableListOf<Int>()
    for (p in gruppe) {
        val frei = spaltenBis.indexOfFirst { it <= p.second }
        if (frei >= 0) {
            // Columns are reused left to right. The leftmost column whose reserved end is at or
            // before this start gets the entry. Otherwise a new column is opened on the right.
            spaltenBis[frei] = belegtBis(p)
            spalten.add(frei)
        } else {
            spaltenBis.add(belegtBis(p))
            spalten.add(spaltenBis.size - 1)
        }
    }
    gruppe.forEachIndexed { i, p ->
        ergebnis.add(Platz(p.first, p.second, p.third, spalten[i], spaltenBis.size))
    }
    // Clearing the list matters to anordnen, whose isEmpty check decides whether gruppeBis is
    // reset.
    gruppe.clear()
}

/** Legt überlappende Termine nebeneinander in Spalten.
 *
 *  Ohne gültiges Ende gilt eine halbe Stunde; Termine ohne lesbaren Beginn fallen weg.
 */
private fun anordnen(termine: List<Termin>): List<Platz> {
    val roh = termine.mapNotNull { t ->
        val von = minuten(t.von) ?: return@mapNotNull null
        val bis = minuten(t.bis)
        // An end that is missing, unreadable, or not after the start becomes start plus 30
        // minutes, capped at midnight. Example: 23:50 without an end gives 1440.
        val ende = if (bis != null && bis > von) bis else minOf(von + 30, 24 * 60)
        Triple(t, von, ende)
    }.sortedWith(compareBy({ it.second }, { -it.third }))

    val ergebnis = mutableListOf<Platz>()
    var gruppe = mutableListOf<Triple<Termin, Int, Int>>()
    var gruppeBis = -1
    for (p in roh) {
        // A new group starts only when this entry begins at or after the latest reserved end of
        // every entry so far, so chains of overlaps share one group. Example: 09:00–10:00,
        // 09:30–11:00 and 10:30–11:30 form one group, because each overlaps the reserved span
        // before it.
        if (gruppe.isNotEmpty() && p.second >= gruppeBis) {
            abschliessen(gruppe, ergebnis)
        }
        // gruppeBis is reset when the group is empty, so the end of a closed group never carries
        // over into the next one.
        gruppeBis = if (gruppe.isEmpty()) belegtBis(p) else maxOf(gruppeBis, belegtBis(p))
        gruppe.add(p)
    }
    if (gruppe.isNotEmpty()) abschliessen(gruppe, ergebnis)
    return ergebnis
}

/** Die Termine ohne lesbare Anfangszeit. */
fun ohneUhrzeit(termine: List<Termin>): List<Termin> =
    termine.filter { minuten(it.von) == null }

/** "Juli 2026" aus einem ISO-Datum; leer, wenn es nicht lesbar ist. */
fun monatsTitel(iso: String): String = runCatching {
    val d = LocalDate.parse(iso)
    // FULL_STANDALONE gives the month name in its standalone form, as used in a heading.
    d.month.getDisplayName(TextStyle.FULL_STANDALONE, DE) + " " + d.year
}.getOrDefault("")

/**
 * Die Monatsleiste: der Monatsname als Überschrift, daneben die Knöpfe
 * "Woche zurück", "Heute" und "Woche vor".
 */
@Composable
fun Monatszeile(gewaehlt: LocalDate, heute: LocalDate, onWahl: (LocalDate) -> Unit) {
    // Wird es zu eng, brechen die Knöpfe in die nächste Zeile um.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            monatsTitel(gewaehlt.toString()),
            modifier = Modifier
                .weight(1f)
                .heightIn(min = MINDESTHOEHE)
                .wrapContentHeight(Alignment.CenterVertically)
                .semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = tinte,
        )
        Row(
            modifier = Modifier.align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Die Pfeile sind quadratisch, "Heute" ist nur aktiv, wenn ein anderer Tag gewählt ist.
            Zweitknopf("‹", stringResource(R.string.kal_woche_zurueck), quadrat = true) { onWahl(gewaehlt.minusWeeks(1)) }
            // The button is disabled while today is selected. Its text then shows in tinteLeise.
            Zweitknopf(stringResource(R.string.kal_heute), null, an = gewaehlt != heute) { onWahl(heute) }
            Zweitknopf("›", stringResource(R.string.kal_woche_vor), quadrat = true) { onWahl(gewaehlt.plusWeeks(1)) }
        }
    }
}

// Umrandeter Knopf der Monatsleiste, 44 dp hoch; quadratisch für die Pfeile.
@Composable
private fun Zweitknopf(text: String, beschreibung: String?, quadrat: Boolean = false, an: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .height(44.dp)
            .then(if (quadrat) Modifier.width(44.dp) else Modifier)
            .clip(knopfForm)
            .background(karte)
            .border(1.dp, rand, knopfForm)
            .clickable(enabled = an, onClickLabel = beschreibung, role = Role.Button, onClick = onClick)
            .then(if (beschreibung != null) Modifier.semantics { contentDescription = beschreibung } else Modifier)
            // Nur der Text-Knopf bekommt seitliche Innenluft.
            .padding(horizontal = if (quadrat) 0.dp else 15.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = if (quadrat)
                MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Normal)
            else
                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = if (an) tinte else tinteLeise,
        )
    }
}

/**
 * Die Wochentage als Reiter; seitliches Wischen blättert eine Woche vor oder zurück.
 * Samstag und Sonntag erscheinen nur, wenn sie gewählt oder heute sind.
 */
@Composable
fun Wochenleiste(gewaehlt: LocalDate, heute: LocalDate, onWahl: (LocalDate) -> Unit) {
    // Weeks run Monday to Sunday. For a Sunday this is the Monday six days earlier.
    val montag = gewaehlt.with(DayOfWeek.MONDAY)
    val schwelle = with(LocalDensity.current) { 60.dp.toPx() }
    // Ausgeschriebenes Datum für die Vorlesebeschreibung der Reiter.
    val nachTag = java.time.format.DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", DE)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(gewaehlt) {
                var summe = 0f
                detectHorizontalDragGestures(
                    onDragStart = { summe = 0f },
                    onDragEnd = {
                        if (abs(summe) > schwelle) {
                            // Swiping left, with a negative sum, moves a week forward. Swiping
                            // right moves a week back. Drags of 60 dp or less are ignored.
                            onWahl(if (summe < 0f) gewaehlt.plusWeeks(1) else gewaehlt.minusWeeks(1))
                        }
                    },
                    onHorizontalDrag = { _, verschiebung -> summe += verschiebung },
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val tage = (0..6).map { montag.plusDays(it.toLong()) }
            .filter { it.dayOfWeek.value <= 5 || it == gewaehlt || it == heute }
        for (tag in tage) {
            val gewaehltHier = tag == gewaehlt
            val istHeuteHier = tag == heute
            val beschreibung = if (istHeuteHier)
                stringResource(R.string.termine_heute, tag.format(nachTag))
            else tag.format(nachTag)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 60.dp)
                    .clip(knopfForm)
                    .clickable(role = Role.Tab) { onWahl(tag) }
                    .semantics { selected = gewaehltHier; contentDescription = beschreibung }
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Wochentag kurz, am heutigen Tag "Heute"; die Schrift darf bis 80 % schrumpfen.
                val typ = MaterialTheme.typography.labelSmall
                Text(
                    if (istHeuteHier) stringResource(R.string.kal_heute)
                    else tag.dayOfWeek.getDisplayName(TextStyle.SHORT_STANDALONE, DE).take(2),
                    color = if (istHeuteHier) famBlauGedrueckt else tinteLeise,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = typ.fontSize * 0.8f, maxFontSize = typ.fontSize,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = typ,
                )
                // Der gewählte Tag trägt einen gefüllten Kreis.
                Box(
                    modifier = Modifier.size(36.dp)
                        .background(if (gewaehltHier) famBlau else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tag.dayOfMonth.toString(),
                        color = if (gewaehltHier) Color.White
                        else if (istHeuteHier) famBlauGedrueckt else tinte,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}


/**
 * Der Tag als Überschrift, bei heute, morgen und gestern mit dem passenden Wort.
 * Die Jahreszahl steht nur außerhalb des Jahres von heute.
 */
@Composable
fun Datumszeile(d: LocalDate, heute: LocalDate) {
    // The year only appears when it differs from today's year.
    val vollDatum = d.format(DateTimeFormatter.ofPattern(
        if (d.year == heute.year) "EEEE, d. MMMM" else "EEEE, d. MMMM yyyy", DE))
    // The cases are matched against today, tomorrow and yesterday, in that order. Any other day
    // shows the bare date.
    val text = when (d) {
        heute -> stringResource(R.string.termine_heute, vollDatum)
        heute.plusDays(1) -> stringResource(R.string.kal_datum_morgen, vollDatum)
        heute.minusDays(1) -> stringResource(R.string.kal_datum_gestern, vollDatum)
        else -> vollDatum
    }
    Text(text, modifier = Modifier.fillMaxWidth().semantics { heading() },
        style = MaterialTheme.typography.bodyMedium, color = tinte, fontWeight = FontWeight.SemiBold)
}

/**
 * Example: 2000-01-31 is page 30. Dates before ERSTES_BLATT or after the last page are clamped to
 * the first or last page.
 */
fun blattVon(d: LocalDate): Int =
    ChronoUnit.DAYS.between(ERSTES_BLATT, d).toInt().coerceIn(0, KALENDER_BLAETTER - 1)

/**
 * This is the inverse of blattVon for pages 0 to KALENDER_BLAETTER − 1.
 */
fun tagVon(blatt: Int): LocalDate = ERSTES_BLATT.plusDays(blatt.toLong())

/** Senkrechte Lage einer Minute im Raster, gemessen ab der ersten gezeigten Stunde. */
private fun tagesY(erste: Int, minute: Int): Dp = OBEN + STUNDE * ((minute - erste * 60) / 60f)

/**
 * Der Zeitstrahl des Tages: Stundenleiste links, Termine als Blöcke in ihrer
 * Zeitlage, überlappende nebeneinander und am heutigen Tag die Jetzt-Linie.
 *
 * Mit [onFrei] lässt sich durch langes Drücken und Ziehen eine Spanne markieren.
 * [onPosition] bekommt beim Öffnen die Lage des ersten noch offenen Termins in Pixeln.
 */
@Composable
fun Tagesraster(
    termine: List<Termin>,
    istHeute: Boolean,
    onTermin: (Termin) -> Unit,
    // Bekommt Anfang und Ende einer markierten Spanne als Uhrzeit.
    onFrei: ((String, String) -> Unit)?,
    onPosition: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val plaetze = remember(termine) { anordnen(termine) }
    // The first hour is one before the earliest start, but never later than 8 and never below 0.
    // Example: earliest start 06:30 gives 5. With no entries it gives 8.
    val erste = minOf(8, (plaetze.minOfOrNull { it.von / 60 } ?: 9) - 1).coerceAtLeast(0)
    // The last hour is the latest end rounded up to a full hour plus one, at least 17 and at most
    // 24. Example: end 18:10 gives (1090 + 59) / 60 = 19, so 20. With no entries it gives 17.
    val letzte = maxOf(17, (plaetze.maxOfOrNull { (it.bis + 59) / 60 } ?: 16) + 1).coerceAtMost(24)
    val dichte = LocalDensity.current
    val haptik = LocalHapticFeedback.current
    // Die gerade markierte Spanne in Minuten, solange der Finger zieht.
    val streifen = remember(termine) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Am heutigen Tag wird die Uhrzeit jede Minute erneuert.
    var jetzt by remember { mutableStateOf(LocalTime.now()) }
    // The loop runs only while istHeute is true. When the key changes, the effect restarts and the
    // old loop stops.
    LaunchedEffect(istHeute) {
        while (istHeute) { jetzt = LocalTime.now(); delay(60_000) }
    }
    // Beim Öffnen an den ersten noch nicht vorbeien Termin von heute springen,
    // sonst an den ersten Termin des Tages.
    LaunchedEffect(plaetze, istHeute) {
        val n = LocalTime.now(); val jetztMin = n.hour * 60 + n.minute
        // On today's page the target is the first entry that has not ended yet. If all have ended,
        // or on other days, it is the first entry. A fresh clock reading is used here, not jetzt.
        val ziel = (if (istHeute) plaetze.firstOrNull { it.bis > jetztMin } else null)
            ?: plaetze.firstOrNull()
        // The jump lands 8 dp above the block's top edge.
        ziel?.let { onPosition(with(dichte) { (tagesY(erste, it.von) - 8.dp).toPx() }) }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(OBEN * 2 + STUNDE * (letzte - erste)),
    ) {
        val spaltenBreite = maxWidth - ZEITSPALTE
        val jetztMin = jetzt.hour * 60 + jetzt.minute

        Box(
            modifier = Modifier.fillMaxSize()
            // Stundenlinien vom Rand der Zeitspalte bis zur rechten Kante.
            .drawBehind {
                val x = ZEITSPALTE.toPx()
                for (h in erste..letzte) {
                    val y = tagesY(erste, h * 60).toPx()
                    drawLine(trennlinie, Offset(x - 6.dp.toPx(), y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                }
            }
            .then(if (onFrei != null) {
                // The detector restarts when the shown hours change, because minuteBei reads erste
                // and letzte.
                Modifier.pointerInput(erste, letzte) {
                    // Minute unter dem Finger, auf Viertelstunden abgerundet.
                    fun minuteBei(y: Float): Int {
                        // Example: with the first hour 8, a finger at 93.2 dp gives 480 + 96 = 576
                        // minutes, which rounds down to 570, that is "09:30". mod stays
                        // non-negative above OBEN, so it still rounds down there before the clamp.
                        val roh = erste * 60 + ((y - OBEN.toPx()) / STUNDE.toPx() * 60f).toInt()
                        return (roh - roh.mod(15)).coerceIn(erste * 60, letzte * 60)
                    }
                    var anfang = 0
                    detectDragGesturesAfterLongPress(
                        onDragStart = { punkt ->
                            haptik.performHapticFeedback(HapticFeedbackType.LongPress)
                            anfang = minuteBei(punkt.y)
                            streifen.value = anfang to anfang + 15
                        },
                        onDragEnd = {
                            streifen.value?.let { (von, bis) -> onFrei(uhrText(von), uhrText(bis)) }
                            streifen.value = null
                        },
                        onDragCancel = { streifen.value = null },
                        onDrag = { change, _ ->
                            change.consume()
                            val ende = minuteBei(change.position.y)
                            val von = minOf(anfang, ende)
                            streifen.value = von to maxOf(anfang, ende, von + 15)
                        },
                    )
                }
            } else Modifier),
        )

        // Die markierte Spanne als gestrichelt umrandeter Block mit Zeit und Dauer.
        streifen.value?.let { (von, bis) ->
            val s = stringResource(R.string.kal_zeit, uhrText(von), uhrText(bis))
            val l = dauerText(bis - von)
            Column(
                Modifier
                    .offset(x = ZEITSPALTE, y = tagesY(erste, von))
                    .width(spaltenBreite - 1.dp)
                    .height(maxOf(STUNDE * ((bis - von) / 60f), MINDESTHOEHE))
                    .clip(BLOCKFORM)
                    .background(TonFamilienhilfe.flaeche)
                    .drawBehind {
                        drawRoundRect(
                            color = TonFamilienhilfe.kante,
                            cornerRadius = CornerRadius(7.dp.toPx()),
                            style = Stroke(
                                width = 1.5f.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(6.dp.toPx(), 4.dp.toPx())
                                ),
                            ),
                        )
                    }
                    .semantics { contentDescription = "$s, $l" }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(s, color = TonFamilienhilfe.schrift, maxLines = 1,
                    style = MaterialTheme.typography.titleSmall)
                Text(l, color = TonFamilienhilfe.schrift, maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Stundenleiste: nur jede zweite Stunde trägt eine Beschriftung.
        for (h in erste until letzte) {
            // The labels start at the first shown hour, then every second hour after it.
            if ((h - erste) % 2 == 0) {
                Text(
                    "%02d:00".format(h),
                    modifier = Modifier
                        .offset(0.dp, tagesY(erste, h * 60) - 8.dp)
                        .width(ZEITSPALTE - 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = tinteLeise,
                    softWrap = false,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                )
            }
        }

        // Die Termine — überlappende nebeneinander in ihren Spalten.
        for (p in plaetze) {
            // The text column is split evenly among the group's columns.
            val blockBreite = spaltenBreite / p.spalten
            // The extra 1 dp is taken off again below, so the drawn height is at least 48 dp and
            // neighbouring blocks keep a 1 dp gap.
            val hoehe = maxOf(STUNDE * ((p.bis - p.von) / 60f), MINDESTHOEHE + 1.dp)
            // Die Anschrift erscheint nur heute und nur bei Terminen, die noch nicht vorbei sind.
            val aktiv = istHeute && p.bis > jetztMin
            TerminBlock(
                termin = p.termin,
                mitStrasse = aktiv,
                geteilt = p.spalten >= 2,
                onClick = { onTermin(p.termin) },
                modifier = Modifier
                    .offset(ZEITSPALTE + blockBreite * p.spalte, tagesY(erste, p.von))
                    .width(blockBreite - 1.dp)
                    .height(hoehe - 1.dp),
            )
        }

        // Die Jetzt-Linie nur heute und nur im gezeigten Zeitraum.
        if (istHeute && jetztMin in (erste * 60)..(letzte * 60)) {
            Canvas(Modifier.fillMaxSize()) {
                val y = tagesY(erste, jetztMin).toPx()
                val x = ZEITSPALTE.toPx()
                drawLine(zahl, Offset(x, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
                drawCircle(zahl, radius = 4.dp.toPx(), center = Offset(x, y))
            }
        }
    }
}

/** Ein Termin als Block im Raster: Artfarbe als Kante links, daneben Titel, Vermerk, Zeit und Anschrift. */
@Composable
private fun TerminBlock(
    termin: Termin,
    mitStrasse: Boolean,
    geteilt: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ton = ton(termin)
    val durchgestrichen = termin.stand == "ausgefallen"
    val deko = if (durchgestrichen) TextDecoration.LineThrough else null
    val zeit = stringResource(R.string.kal_zeit, termin.von, termin.bis)
    val ansage = terminAnsage(termin)
    Row(
        modifier = modifier
            .clip(BLOCKFORM)
            // Fehlende Dokumentation färbt die Fläche, außer bei ausgefallenen Terminen.
            .background(if (termin.dokumentationFehlt && !durchgestrichen) warnenGrund
                else ton.flaeche)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = ansage
            },
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(ton.kante))
        Column(
            Modifier.clipToBounds().padding(horizontal = 7.dp, vertical = 4.dp),
        ) {
            // Die Kennzeichnung steht rot vor dem Titel.
            val paragraphen = stringResource(R.string.kennzeichnung_8a)
            Text(
                buildAnnotatedString {
                    if (termin.kennzeichnung8a) withStyle(SpanStyle(color = fehler)) { append("$paragraphen ") }
                    withStyle(SpanStyle(textDecoration = deko)) { append(termin.titel) }
                },
                color = ton.schrift, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
            // Vermerk unter dem Titel: fehlende Dokumentation oder Ausfall.
            val (streifen, streifenFarbe) = when {
                // The missing-documentation note takes precedence over the cancellation note, also
                // for cancelled entries.
                termin.dokumentationFehlt ->
                    stringResource(R.string.doku_fehlt) to warnen
                durchgestrichen ->
                    stringResource(R.string.stand_ausgefallen) to tinteLeise
                else -> null to ton.schrift
            }
            if (streifen != null) {
                Text(
                    streifen,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = streifenFarbe,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Geteilte Blöcke zeigen Umgangsart und Zeit in zwei Zeilen, sonst in einer.
            val umgang = termin.umgangsart
            // Two lines appear only in a shared block with a visitation type. Otherwise type and
            // time share one line, joined by " · ".
            val zeilen = if (geteilt && umgang != null) listOf(umgang, zeit)
                else listOf((umgang?.let { "$it · " } ?: "") + zeit)
            for (z in zeilen) Text(
                z, color = ton.schrift, style = MaterialTheme.typography.labelSmall,
                textDecoration = deko, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The address shows only for entries still running today, never for cancelled ones or
            // duty entries.
            if (mitStrasse && !durchgestrichen && !termin.istDienst) {
                termin.anschrift?.let {
                    // Only the part before the first comma is shown. An address without a comma is
                    // shown whole.
                    Text(it.substringBefore(','), color = ton.schrift,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Vorlesetext eines Termins: Titel, Zeit, Art, Stand und Hinweise, mit Kommas getrennt. */
@Composable
fun terminAnsage(t: Termin): String {
    val teile = mutableListOf(t.titelVorlesen ?: t.titel, stringResource(R.string.kal_von_bis, t.von, t.bis))
    // Duty entries get no category. Otherwise the visitation word is preferred over the area.
    val kategorie = if (t.istDienst) "" else t.umgangsartWort ?: t.bereich
    if (kategorie.isNotBlank()) teile += kategorie
    // The type is only read out when it differs from the category, ignoring case, so nothing is
    // read twice.
    if (t.art.isNotBlank() && !t.art.equals(kategorie, ignoreCase = true)) teile += t.art
    when (t.stand) {
        "stattgefunden" -> teile += stringResource(R.string.stand_stattgefunden)
        "ausgefallen" -> teile += stringResource(R.string.stand_ausgefallen)
    }
    if (t.dokumentationFehlt) teile += stringResource(R.string.dokumentation_fehlt)
    if (t.kennzeichnung8a) teile += stringResource(R.string.kennzeichnung_8a)
    return teile.joinToString(", ")
}

/**
 * Ein Streifen für ganztägige Einträge über dem Raster, so breit wie die Blöcke.
 * Antippbar nur, wenn [onClick] gesetzt ist.
 */
@Composable
fun Ganztagsstreifen(text: String, farbe: Color, grund: Color, onClick: (() -> Unit)? = null) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .padding(start = ZEITSPALTE)
            .clip(BLOCKFORM)
            .background(grund)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .heightIn(min = 36.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
        color = farbe, maxLines = 2, overflow = TextOverflow.Ellipsis,
    )
}
