/*
 * Renders a family group in the client list and the page parts around it. Conversation rows are
 * looked up from a map of rows by id and placed inside a framed column: a header, the parent pair,
 * the remaining conversations and the family's Me cards. When both partners of the pair resolve,
 * tapping either one opens a shared conversation built from both, and the parents' path sketch
 * sits between them. Tapping the sketch opens a grid of levels; a picked level is sent through
 * sitzung.elternWeg, and the family that comes back is passed up through onFamilie. The sketch and
 * the small level icons are drawn on a Canvas, with text measured into rounded pills. KlientZeile
 * draws a single conversation row and is reused by the group.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Sitzung
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ElternWeg
import de.evmenix.unterwegs.daten.KlientFamilie
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.MeKarte
import de.evmenix.unterwegs.ui.theme.familieAusFlaeche
import de.evmenix.unterwegs.ui.theme.familieFlaeche
import de.evmenix.unterwegs.ui.theme.familieAusRahmen
import de.evmenix.unterwegs.ui.theme.familieRahmen
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.familieText
import de.evmenix.unterwegs.ui.theme.familieRand
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.familieWahl
import de.evmenix.unterwegs.ui.theme.familieGruen
import de.evmenix.unterwegs.ui.theme.familieAusPille
import de.evmenix.unterwegs.ui.theme.familieAusLinie
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.zahl
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Box
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import kotlinx.coroutines.launch

/**
 * „Weg"-Abfrage der Eltern-Seite: setzt die gewählte Stufe für die Familie.
 * Bei Erfolg werden die Meldung gezeigt, die Auswahl zurückgesetzt und die
 * zurückgegebene Familie übernommen; sonst erscheint der Fehlertext.
 */
private suspend fun elternWegAbfrage(
    sitzung: Sitzung,
    familie: KlientFamilie,
    stufe: String,
    onFamilie: (KlientFamilie) -> Unit,
    satz: MutableState<String?>,
    gewaehlt: MutableState<String?>,
    fehler: String,
    speichert: MutableState<Boolean>,
) {
    sitzung.klientenWeg(familie.fall, stufe).fold(
        onSuccess = { ergebnis ->
            satz.value = ergebnis.meldung.ifBlank { null }
            gewaehlt.value = null
            ergebnis.familie?.let(onFamilie)
        },
        onFailure = { satz.value = fehler },
    )
    speichert.value = false
}

/** Eine Familie als Gruppe: Kopfzeile, das Elternpaar mit dem Elternweg
 *  dazwischen, danach die weiteren Gespraeche und die eigenen Karten. */
@Composable
fun KlientFamilieGruppe(
    f: KlientFamilie,
    zeilen: Map<Int, KlientGespraech>,
    sitzung: Sitzung,
    onFamilie: (KlientFamilie) -> Unit,
    onOeffnen: (KlientGespraech) -> Unit,
    me: List<MeKarte> = emptyList(),
) {
    // True when the family is not connected (f.verbunden is false). It switches the fill, the
    // frame and the header tint of the whole group to the muted "Aus" colours.
    val ausgezogen = !f.verbunden
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .background(
                if (ausgezogen) familieAusFlaeche else familieFlaeche,
                RoundedCornerShape(14.dp),
            )
            .border(
                1.5.dp,
                if (ausgezogen) familieAusRahmen else familieRahmen,
                RoundedCornerShape(14.dp),
            )
            .padding(start = 6.dp, top = 0.dp, end = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Kopfzeile: wird als ein Element vorgelesen.
        Row(
            modifier = Modifier
                .padding(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 2.dp)
                .semantics(mergeDescendants = true) {
                    // Blank parts are dropped before joining, so a family with an empty kopfRest
                    // is read as just its kopf, with no trailing comma.
                    contentDescription = listOf(
                        f.kopf,
                        f.kopfRest,
                    ).filter { it.isNotBlank() }.joinToString(", ")
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description of its own because the merged header row already carries
            // one.
            Icon(
                painter = painterResource(R.drawable.ic_klienten),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (ausgezogen) tinteLeise else familieText,
            )
            Text(
                text = f.kopf,
                color = if (ausgezogen) tinteLeise else familieText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The "· " separator and the rest text appear only when kopfRest has content.
            if (f.kopfRest.isNotBlank()) {
                Text(
                    text = "· ${f.kopfRest}",
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // f.paar holds ids into zeilen. getOrNull gives null when the pair has fewer ids, and a
        // missing map entry also gives null, so g and h are null for either cause.
        val g = f.paar.getOrNull(0)?.let { zeilen[it] }
        val h = f.paar.getOrNull(1)?.let { zeilen[it] }
        // Only when both partners resolve do they share one conversation and frame the path
        // between them. Otherwise each resolved id is shown on its own.
        if (g != null && h != null) {
            // Beide Partner oeffnen das gemeinsame Gespraech, der Elternweg steht dazwischen.
            KlientZeile(g, gekoppelt = true, eingerueckt = true) {
                // Both rows build the same conversation from f, g and h, so tapping either partner
                // opens the one shared thread rather than that partner's own.
                onOeffnen(familienGespraech(f, g, h))
            }
            // The path area appears only when the family has a weg. Without one, the two partner
            // rows sit directly one under the other.
            f.weg?.let { weg -> ElternWegBereich(f, weg, sitzung, onFamilie) }
            KlientZeile(h, gekoppelt = true, eingerueckt = true) {
                onOeffnen(familienGespraech(f, g, h))
            }
        } else {
            // This branch runs when zero or one partner resolves. Every id in paar that exists in
            // zeilen becomes a row that opens its own conversation, and ids without a row are
            // skipped.
            f.paar.mapNotNull { zeilen[it] }.forEach { gespraech ->
                KlientZeile(gespraech, gekoppelt = true, eingerueckt = true) { onOeffnen(gespraech) }
            }
        }
        // Weitere Gespraeche der Familie unter dem Paar.
        f.rest.mapNotNull { zeilen[it] }.forEach { gespraech ->
            KlientZeile(gespraech, gekoppelt = true, eingerueckt = true) { onOeffnen(gespraech) }
        }
        // Me cards come last, after all conversations. Each one opens through
        // karte.alsGespraech(), so the caller gets the same KlientGespraech type as for the other
        // rows.
        me.forEach { karte ->
            MeZeile(karte, true) {
                onOeffnen(karte.alsGespraech())
            }
        }
    }
}

/** Gemeinsames Gespraech des Elternpaars, benannt nach den Vornamen beider. */
private fun familienGespraech(f: KlientFamilie, a: KlientGespraech, b: KlientGespraech): KlientGespraech {
    // Takes the first word of the trimmed name, so "  Anna Maria" gives "Anna". A name made only
    // of spaces trims to blank, and ifBlank then falls back to the untrimmed name.
    val vorname = { g: KlientGespraech -> g.name.trim().substringBefore(' ').ifBlank { g.name } }
    // Builds the conversation positionally, with id 0, the family's fall and the title "Vorname
    // und Vorname". The § 8a flag is set if either partner has it; every other position takes the
    // same fixed value for every family.
    return KlientGespraech(
        0, f.fall, "${vorname(a)} und ${vorname(b)}", "", "", a.achtA || b.achtA, "", false, "",
        null, 0, 0, false, false, false, true,
    )
}

/** Der Elternweg zwischen den beiden Partnern: die Skizze klappt die
 *  Auswahl der Stufen auf, gesendet wird ueber den Knopf darunter. */
@Composable
private fun ElternWegBereich(
    familie: KlientFamilie,
    weg: ElternWeg,
    sitzung: Sitzung,
    onFamilie: (KlientFamilie) -> Unit,
) {
    // offen, geklickt and hinweis are keyed on familie.fall, so they reset when this area is
    // reused for another family. sendet below has no key and keeps its value across such a change.
    var offen by remember(familie.fall) { mutableStateOf(false) }
    // Angetippte Stufe und der Hinweis unter den Karten gelten je Familie.
    var geklickt by remember(familie.fall) { mutableStateOf<String?>(null) }
    var hinweis by remember(familie.fall) { mutableStateOf<String?>(null) }
    // While sendet is true, the send button is hidden (see the check on aktuelleStufe and sendet),
    // so a level cannot be sent twice in parallel.
    var sendet by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Looks up the sentence for the current state in weg.saetze by weg.zustand. A missing entry
    // yields an empty string, which is still inserted into the spoken summary and into the "gilt
    // jetzt" line.
    val heute = weg.saetze[weg.zustand] ?: ""
    // These strings are resolved during composition because the click handlers and the coroutine
    // below cannot call stringResource.
    val zusammenfassung = stringResource(R.string.kk_weg_vorlesen, heute)
    val nichtFreigegeben = stringResource(R.string.kk_weg_fehler)
    val speichertSeite = stringResource(R.string.kk_weg_speichert)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ElternWegSkizze(
            weg = weg,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) {
                    // Toggling the panel also clears the picked level and the hint, so each
                    // opening starts with no preselection and no leftover message.
                    offen = !offen
                    geklickt = null
                    hinweis = null
                }
                .clearAndSetSemantics {
                    contentDescription = zusammenfassung
                    role = Role.Button
                    stateDescription = if (offen) "offen" else "zu"
                },
        )
        // The level panel exists only while offen is true. Everything derived below is recomputed
        // on each composition from geklickt and weg.
        if (offen) {
            // Copied into a local val so that the send lambda and its coroutine capture the level
            // chosen at this composition, not whatever geklickt holds later.
            val aktuelleStufe = geklickt
            // auswahl is null when nothing is picked, or when the picked stufe no longer appears
            // in weg.wahl, for example after the family was replaced.
            val auswahl = weg.wahl.firstOrNull { it.stufe == aktuelleStufe }
            val folge = auswahl?.folge
            // Chooses the question shown under the cards from the picked choice's folge. "aus",
            // "ein" and "vorschlag" each get their own sentence; any other folge gets the
            // immediate-change sentence, with knopf or an empty string filled in. With nothing
            // picked the result is null, and the text line falls through to the hint or the
            // current state.
            val fristSatz = when {
                aktuelleStufe == null -> null
                auswahl?.folge == "aus" -> stringResource(R.string.kk_weg_aus_frage)
                auswahl?.folge == "ein" -> stringResource(
                    R.string.kk_weg_ein_frage,
                    auswahl.knopf,
                )
                auswahl?.folge == "vorschlag" -> stringResource(
                    R.string.kk_weg_vorschlag_frage,
                    auswahl.knopf,
                )
                else -> stringResource(R.string.kk_weg_sofort_frage, auswahl?.knopf ?: "")
            }
            // The button label follows the same folge. A null folge gives the "umstellen" label,
            // but in that case the button is not shown at all.
            val knopf = when (folge) {
                "ein" -> stringResource(R.string.kk_weg_einschalten)
                "aus" -> stringResource(R.string.kk_weg_ausschalten)
                "vorschlag" -> stringResource(R.string.kk_weg_vorschlagen)
                else -> stringResource(R.string.kk_weg_umstellen)
            }
            // Appends weg.schutz after a space only when it has content. A blank schutz leaves the
            // current-state sentence unchanged.
            val giltJetzt = stringResource(R.string.kk_weg_gilt_jetzt, heute) +
                if (weg.schutz.isBlank()) "" else " ${weg.schutz}"
            // Splits the choices into rows of two. For example, five choices give rows of 2, 2 and
            // 1, and the last row gets a spacer so its single card keeps half width.
            val reihen = weg.wahl.chunked(2)
            Column(
                modifier = Modifier
                    .padding(top = 2.dp, bottom = 4.dp)
                    .fillMaxWidth()
                    .background(karte, RoundedCornerShape(12.dp))
                    .border(1.dp, familieRand, RoundedCornerShape(12.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                reihen.forEach { paar ->
                    // Zwei Karten je Zeile.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        paar.forEach { wahl ->
                            val aktuell = wahl.an
                            val gewaehlt = wahl.stufe == aktuelleStufe
                            // Only a current or a picked card gets a status word. An empty status
                            // leaves stateDescription unset rather than reading out an empty
                            // state.
                            val status = if (aktuell) {
                                stringResource(R.string.kk_weg_gilt)
                            } else if (gewaehlt) {
                                stringResource(R.string.kk_weg_gewaehlt)
                            } else {
                                ""
                            }
                            // weight(1f) makes the two cards of a row share its width equally;
                            // heightIn keeps each card at least 56 dp tall even with a one-line
                            // word.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 56.dp)
                                    .background(if (aktuell) familieWahl else karte, RoundedCornerShape(10.dp))
                                    .border(
                                        if (aktuell || gewaehlt) 2.dp else 1.dp,
                                        if (aktuell) familieGruen else if (gewaehlt) tinteLeise else familieRand,
                                        RoundedCornerShape(10.dp),
                                    )
                                    .clickable(role = Role.Button) {
                                        // The three click rules: a locked level shows a reason and
                                        // clears the selection; the level already in force closes
                                        // the panel, since there is nothing to send; any other
                                        // level becomes the pick and clears the hint.
                                        if (wahl.gesperrt) {
                                            // Gesperrte Stufe: statt der Wahl den Grund zeigen.
                                            geklickt = null
                                            // With weg.sperre set, the general reason warum is
                                            // shown. Otherwise schutz is shown, falling back to
                                            // warum when schutz is blank.
                                            hinweis = if (weg.sperre) weg.warum else weg.schutz.ifBlank { weg.warum }
                                        } else if (aktuell) {
                                            offen = false
                                            geklickt = null
                                        } else {
                                            geklickt = wahl.stufe
                                            hinweis = null
                                        }
                                    }
                                    .semantics(mergeDescendants = true) {
                                        selected = aktuell
                                        if (status.isNotEmpty()) stateDescription = status
                                    }
                                    .padding(horizontal = 4.dp, vertical = 6.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The canvas is 80 × 26 dp. miniWeg scales its own grid to
                                // whatever size it is given, so the icon fills this box.
                                Canvas(modifier = Modifier.size(80.dp, 26.dp)) {
                                    miniWeg(wahl.stufe)
                                }
                                Text(
                                    text = wahl.wort,
                                    color = if (aktuell) familieText else if (wahl.gesperrt) tinteLeise else tinte,
                                    fontWeight = if (aktuell) FontWeight.SemiBold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                )
                            }
                        }
                        // Eine einzelne Karte fuellt die Zeile nicht ganz.
                        if (paar.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // Text precedence is: hint first, then the question for the picked level, then the
                // lock reason when sperre is set, else the current state. The polite live region
                // lets screen readers announce each change.
                Text(
                    text = hinweis ?: fristSatz ?: if (weg.sperre) weg.warum else giltJetzt,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = tinte,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The send button exists only while a level is picked and no send is running.
                    if (aktuelleStufe != null && !sendet) {
                        Text(
                            text = knopf,
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .background(familieGruen, RoundedCornerShape(8.dp))
                                .clickable(role = Role.Button) {
                                    // Both values are set before the coroutine starts, so the
                                    // button disappears and the saving text shows in the same
                                    // frame as the tap.
                                    sendet = true
                                    hinweis = speichertSeite
                                    scope.launch {
                                        // A null result is treated as refusal: the error text is
                                        // shown and the pick is kept so the user can try again. A
                                        // non-null family is handed up and the pick and hint are
                                        // cleared.
                                        val neu = sitzung.elternWeg(familie, aktuelleStufe)
                                        if (neu != null) {
                                            onFamilie(neu)
                                            geklickt = null
                                            hinweis = null
                                        } else {
                                            hinweis = nichtFreigegeben
                                        }
                                        // Reset after both outcomes, so the button reappears
                                        // whether the change went through or not.
                                        sendet = false
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Cancelling only closes the panel and drops the pick and the hint; nothing is
                    // sent.
                    TextButton(
                        onClick = {
                            offen = false
                            geklickt = null
                            hinweis = null
                        },
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) { Text("— Wunsch aufheben") }
                }
            }
        }
    }
}

/** Skizze des Elternwegs: zwei Pillen fuer die Partner, dazwischen die Verbindung
 *  je nach Zustand, bei Mitlesen eine dritte Pille darueber. */
@Composable
private fun ElternWegSkizze(weg: ElternWeg, modifier: Modifier) {
    val tm = rememberTextMeasurer()
    // Three states change the drawing. "mitlesen" adds a third pill above the line and makes the
    // canvas taller; "aus" draws a broken line with a cross; "freigabe" and "nur" put a label pill
    // onto the line.
    val liestMit = weg.zustand == "mitlesen"
    val aus = weg.zustand == "aus"
    val mitlesen = stringResource(R.string.kk_weg_liest_mit, weg.mod)
    val fenster = when (weg.zustand) {
        "freigabe" -> stringResource(R.string.kk_weg_ueber, weg.modVorname)
        "nur" -> stringResource(R.string.kk_weg_nur_ueber, weg.modVorname)
        else -> ""
    }
    // The canvas is 82 dp tall with the reader pill and 58 dp otherwise.
    Canvas(modifier = modifier.height(if (liestMit) 82.dp else 58.dp)) {
        val stil = TextStyle(color = if (aus) tinteLeise else tinte, fontSize = 12.sp)
        val pilleStil = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        val px = 12.dp.toPx()
        val py = 4.dp.toPx()
        val rand = 4.dp.toPx()
        val innen = 2f * px
        // Caps each partner's text at 36 % of the width minus the pill padding, with a floor of 24
        // dp. For example, at density 1 and a width of 300 px: 300 × 0.36 − 24 = 84 px.
        val maxBreite = (size.width * 0.36f - innen).coerceAtLeast(24.dp.toPx())
        val ta = messen(tm, weg.a, stil, maxBreite)
        val tb = messen(tm, weg.b, stil, maxBreite)
        // The pill height is taken from partner A's text alone. Both partners use the same style
        // on a single line, so B's height matches; it is used to end the feeder lines at the pill
        // edges.
        val hoehe = ta.size.height + 2f * py
        // Mit Mitleser liegt die Linie unten, sonst in der Mitte.
        val y = if (liestMit) {
            // With a reader, the line's centre sits 12 dp plus half a pill above the bottom, which
            // leaves the upper part free for the reader pill.
            size.height - 12.dp.toPx() - hoehe / 2f
        } else {
            size.height / 2f
        }
        // The dash pattern is 4 dp drawn, 4 dp gap, shared by all dashed lines of the sketch.
        val strich = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
        val breiteA = ta.size.width + innen
        val breiteB = tb.size.width + innen
        // xb is the left edge of B's pill; it keeps the same margin rand from the right edge that
        // A has from the left.
        val xb = size.width - rand - breiteB
        val pillenRand = if (aus) familieAusPille else familieRahmen
        val zulauf = if (aus) familieAusPille else familieGruen
        val mitteA = rand + breiteA / 2f
        // A dashed feeder runs from the top edge down to the top of A's pill; the one below runs
        // from the bottom of B's pill to the bottom edge, so the sketch leads from the partner row
        // above to the one below.
        drawLine(zulauf, Offset(mitteA, 0f), Offset(mitteA, y - hoehe / 2f), 1.5.dp.toPx(), pathEffect = strich)
        val mitteB = xb + breiteB / 2f
        drawLine(zulauf, Offset(mitteB, y + hoehe / 2f), Offset(mitteB, size.height), 1.5.dp.toPx(), pathEffect = strich)
        val endeA = rand + breiteA
        if (aus) {
            // Unterbrochene Verbindung mit Kreuz in der Mitte.
            drawLine(
                familieAusLinie,
                Offset(endeA + 4.dp.toPx(), y),
                Offset(xb - 4.dp.toPx(), y),
                2.dp.toPx(),
                pathEffect = strich,
            )
            val k = 5.dp.toPx()
            // The cross is centred halfway between A's right end and B's left edge, and each arm
            // reaches k = 5 dp in both directions.
            val mitte = (endeA + xb) / 2f
            drawLine(tinteLeise, Offset(mitte - k, y - k), Offset(mitte + k, y + k), 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(tinteLeise, Offset(mitte + k, y - k), Offset(mitte - k, y + k), 2.dp.toPx(), cap = StrokeCap.Round)
        } else {
            // In a connected state, a solid 3 dp line spans exactly the gap between the two pills.
            drawLine(familieRahmen, Offset(endeA, y), Offset(xb, y), 3.dp.toPx())
        }
        // The pills are drawn after the lines so that their filled bodies cover the line ends.
        pille(rand, y, ta, px, py, karte, pillenRand)
        pille(xb, y, tb, px, py, karte, pillenRand)
        if (liestMit) {
            // The reader text may use the full width minus both margins and the padding. Its pill
            // is then centred horizontally.
            val tMit = messen(tm, mitlesen, pilleStil, size.width - 2f * rand - innen)
            val breite = tMit.size.width + innen
            val x = (size.width - breite) / 2f
            val hoeheMit = tMit.size.height + 2f * py
            // The reader pill sits 4 dp from the top. A dashed green drop joins its bottom edge to
            // a point 1.5 dp above the main line.
            val yMit = 4.dp.toPx() + hoeheMit / 2f
            drawLine(
                familieGruen,
                Offset(size.width / 2f, yMit + hoeheMit / 2f),
                Offset(size.width / 2f, y - 1.5.dp.toPx()),
                1.5.dp.toPx(),
                pathEffect = strich,
            )
            pille(x, yMit, tMit, px, py, familieGruen, familieGruen)
        } else if (fenster.isNotEmpty()) {
            // The window label is measured to fit between the two pills, less padding and an 8 dp
            // gap, with a 24 dp floor. It is then centred on the gap between A's end and xb.
            val tf = messen(
                tm,
                fenster,
                pilleStil,
                (xb - endeA - innen - 8.dp.toPx()).coerceAtLeast(24.dp.toPx()),
            )
            pille((endeA + xb) / 2f - (tf.size.width + innen) / 2f, y, tf, px, py, familieGruen, familieGruen)
        }
    }
}

/** Misst einen einzeiligen, bei Bedarf gekuerzten Text mit hoechstens [max] Pixeln Breite. */
private fun messen(tm: TextMeasurer, text: String, stil: TextStyle, max: Float): TextLayoutResult =
    tm.measure(
        text,
        stil,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = Constraints(maxWidth = max.toInt().coerceAtLeast(1)),
    )

/** Zeichnet eine Pille mit Text, links bei [x] und senkrecht mittig auf [y]. */
private fun DrawScope.pille(
    x: Float,
    y: Float,
    t: TextLayoutResult,
    px: Float,
    py: Float,
    flaeche: Color,
    rand: Color,
) {
    // Padding is added on both sides of the text. A corner radius of half the height gives fully
    // round ends whatever the text length.
    val breite = t.size.width + 2f * px
    val hoehe = t.size.height + 2f * py
    val ecke = CornerRadius(hoehe / 2f)
    val oben = y - hoehe / 2f
    // Fills the rounded rectangle, strokes the same shape with a 1.5 dp outline, then places the
    // text inset by px and centred vertically on y.
    drawRoundRect(flaeche, Offset(x, oben), Size(breite, hoehe), ecke)
    drawRoundRect(rand, Offset(x, oben), Size(breite, hoehe), ecke, style = Stroke(1.5.dp.toPx()))
    drawText(t, topLeft = Offset(x + px, y - t.size.height / 2))
}

/** Kleines Sinnbild einer Stufe, entworfen fuer 80 x 28 Einheiten. */
private fun DrawScope.miniWeg(stufe: String) {
    // s scales x from the 80-unit design width, and p scales y separately by height/28. Radii and
    // stroke widths use s only: on the 80 × 26 dp canvas above, one x unit is 1 dp and one y unit
    // is 26/28 dp.
    val s = size.width / 80f
    val linie = familieRahmen
    fun p(x: Float, y: Float) = Offset(x * s, y * (size.height / 28f))
    // A hollow dot first paints a card-coloured disc so that the line behind it is hidden, then
    // draws the ring 1.5 units wide.
    val punkt = { x: Float, y: Float, r: Float, farbe: Color, voll: Boolean ->
        if (voll) {
            drawCircle(farbe, r * s, p(x, y))
        } else {
            drawCircle(karte, r * s, p(x, y))
            drawCircle(farbe, r * s, p(x, y), style = Stroke(s * 1.5f))
        }
    }
    // "ohne" draws a plain line between two hollow dots. "mitlesen" lowers the line and adds a
    // filled green dot above it with a dashed drop. "freigabe" breaks the line around a large
    // green dot. Every other stufe gets the dashed muted line with a cross. Line ends stop just
    // inside the dots, which cover them.
    when (stufe) {
        "ohne" -> {
            drawLine(linie, p(12f, 15f), p(68f, 15f), s * 3f)
            punkt(10f, 15f, 6f, linie, false)
            punkt(70f, 15f, 6f, linie, false)
        }
        "mitlesen" -> {
            drawLine(linie, p(12f, 19f), p(68f, 19f), 3f * s)
            drawLine(
                familieGruen,
                p(40f, 10f),
                p(40f, 17f),
                1f * s,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(s * 2f, s * 2f)),
            )
            punkt(10f, 19f, 5f, linie, false)
            punkt(70f, 19f, 5f, linie, false)
            punkt(40f, 6f, 5f, familieGruen, true)
        }
        "freigabe" -> {
            drawLine(linie, p(12f, 15f), p(31f, 15f), s * 3f)
            drawLine(linie, p(49f, 15f), p(68f, 15f), s * 3f)
            punkt(10f, 15f, 5f, linie, false)
            punkt(70f, 15f, 5f, linie, false)
            punkt(40f, 15f, 8f, familieGruen, true)
        }
        else -> {
            drawLine(
                familieAusLinie,
                p(16f, 15f),
                p(64f, 15f),
                2f * s,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * s, 4f * s)),
            )
            punkt(10f, 15f, 5f, familieAusPille, false)
            punkt(70f, 15f, 5f, familieAusPille, false)
            drawLine(tinteLeise, p(35f, 10f), p(45f, 20f), 1.8f * s, cap = StrokeCap.Round)
            drawLine(tinteLeise, p(45f, 10f), p(35f, 20f), 1.8f * s, cap = StrokeCap.Round)
        }
    }
}

/**
 * Eine Gesprächszeile der Klientenliste: Name, Marken, wann zuletzt geschrieben wurde, die letzte
 * Nachricht und die Zahl der ungelesenen. [gekoppelt]: Teil einer Familiengruppe, im Rand der
 * Familie; [eingerueckt]: ohne den Außenabstand, den die Gruppe schon hat. Die ganze Zeile wird als
 * ein Text vorgelesen.
 */
@Composable
fun KlientZeile(
    g: KlientGespraech,
    gekoppelt: Boolean = false,
    eingerueckt: Boolean = false,
    onClick: () -> Unit,
) {
    // The time label is the time of day for today, the yesterday word, or otherwise a short date.
    // It is empty when the timestamp cannot be read.
    val wann = wannKurz(g.letzteAm, stringResource(R.string.gestern))
    // With no last message, a placeholder is shown; if the user wrote the last message, it is
    // wrapped in the "you" format.
    val vorschau = when {
        g.letzte.isBlank() -> stringResource(R.string.nachrichten_noch_nichts)
        g.letzteIch -> stringResource(R.string.kk_vorschau_du, g.letzte)
        else -> g.letzte
    }
    // Keeps only the badges that apply, in a fixed order: § 8a, forwarded, done, no portal access.
    val marken = listOfNotNull(
        if (g.achtA) stringResource(R.string.kennzeichnung_8a) else null,
        if (g.beiLeitung) stringResource(R.string.kk_weitergegeben) else null,
        if (g.erledigt) stringResource(R.string.kk_erledigt) else null,
        if (!g.portalAktiv) stringResource(R.string.kk_kein_zugang) else null,
    )
    // Counts pending responses: 0 gives no line, 1 the singular text, and any other count the
    // plural text with the number.
    val offen = when (g.offen) {
        0 -> null
        1 -> stringResource(R.string.kk_rueckmeldung_offen)
        else -> stringResource(R.string.kk_rueckmeldungen_offen, g.offen)
    }
    // The spoken text joins name, marke, badges, unread count, pending responses, time and
    // preview. Blank parts are filtered out, so missing data adds no empty ", ".
    val vorlesen = (listOf(g.name, g.marke) + marken + listOfNotNull(
        if (g.ungelesen > 0) stringResource(R.string.ungelesen_vorlesen, g.ungelesen) else null,
        offen,
        wann,
        vorschau,
    )).filter { it.isNotBlank() }.joinToString(", ")
    val form = RoundedCornerShape(10.dp)
    // Outer padding applies only when the row is not inside a group. Background, border and click
    // come before the inner padding, so the whole card including its padding reacts to taps;
    // clearAndSetSemantics then replaces all child semantics with vorlesen.
    Column(
        Modifier
            .then(if (!eingerueckt) Modifier.padding(horizontal = 12.dp, vertical = 6.dp) else Modifier)
            .fillMaxWidth()
            .background(karte, form)
            .border(1.dp, if (gekoppelt) familieRand else kartenlinie, form)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 72.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = vorlesen },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                g.name,
                modifier = Modifier.weight(1f),
                color = tinte,
                fontWeight = if (g.ungelesen > 0 || g.dran) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            if (wann.isNotEmpty()) Text(wann, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        }
        // The badge row is composed only when there is at least one badge or a marke.
        if (g.marke.isNotBlank() || marken.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                marken.forEach { Chip(it) }
                if (g.marke.isNotBlank()) {
                    Text(g.marke, Modifier.align(Alignment.CenterVertically), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                vorschau,
                modifier = Modifier.weight(1f),
                color = if (g.ungelesen > 0) tinte else tinteLeise,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The unread badge appears only for a positive count.
            if (g.ungelesen > 0) {
                Box(
                    Modifier.padding(start = 8.dp).heightIn(min = 20.dp).widthIn(min = 20.dp)
                        .background(zahl, RoundedCornerShape(999.dp))
                        .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (g.ungelesen > 99) "99+" else g.ungelesen.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The pending-responses line, if any, sits below the preview in the pressed blue.
        offen?.let { Text(it, color = famBlauGedrueckt, style = MaterialTheme.typography.bodySmall) }
    }
}
