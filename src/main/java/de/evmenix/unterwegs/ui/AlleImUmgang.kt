/*
 * Renders a tappable list of appointments, sorted by start, with an optional notice when the list
 * has hit its limit. AlleImUmgangListe sorts with alleSortiert and hands each Termin to AlleZeile,
 * which builds its visible text from alleArtZeit and alleWer. Each row's spoken description comes
 * from alleAnsage, which uses fuller fields where they exist (full name, umgangsartWort,
 * titelVorlesen). Tapping a row passes its Termin to onTermin.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import de.evmenix.unterwegs.ui.theme.warnen

/** Sortiert nach Beginn, dann Fachkraft-Kürzel, dann ID. */
fun alleSortiert(termine: List<Termin>): List<Termin> =
    termine.sortedWith(compareBy({ it.von }, { it.fachkraftKurz.orEmpty() }, { it.id }))

/**
 * Joins kind and time with " · " and drops blank parts, so a Dienst without umgangsart yields only
 * the time string.
 */
fun alleArtZeit(t: Termin, zeit: String): String {
    // The elvis only catches null, so a blank umgangsart still beats bereich and is then filtered
    // out, leaving only the time.
    val art = t.umgangsart ?: if (t.istDienst) "" else t.bereich
    return listOf(art, zeit).filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * Foreign appointments show kurzWer (empty if null); own ones show titel.
 */
fun alleWer(t: Termin): String =
    if (t.fremd) t.kurzWer.orEmpty() else t.titel

/** Liste aller Termine im Umgang, mit Hinweis, wenn die Grenze erreicht ist. */
@Composable
fun AlleImUmgangListe(
    termine: List<Termin>,
    voll: Boolean,
    grenze: Int,
    onTermin: (Termin) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // grenze is only used as the format argument of the notice.
        if (voll) {
            Meldung(
                stringResource(R.string.wk_alle_voll, grenze),
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // Sorting runs on every recomposition; the divider goes before each row except the first,
        // so it only ever sits between rows.
        alleSortiert(termine).forEachIndexed { index, termin ->
            if (index > 0) HorizontalDivider(color = trennlinie)
            AlleZeile(termin = termin, onClick = { onTermin(termin) })
        }
    }
}

@Composable
private fun AlleZeile(termin: Termin, onClick: () -> Unit) {
    // These strings are read here because the semantics and buildAnnotatedString lambdas below are
    // not composable and cannot call stringResource themselves.
    val zeit = stringResource(R.string.kal_zeit, termin.von, termin.bis)
    val vertretungTxt = stringResource(R.string.wk_alle_vertretung)
    val ohneVertretungTxt = stringResource(R.string.wk_alle_ohne_vertretung)
    val ausgefallen = stringResource(R.string.stand_ausgefallen)
    val paragraf8a = stringResource(R.string.kennzeichnung_8a)
    // Vorlesetext für die ganze Zeile
    val ansageText = alleAnsage(termin)
    // mergeDescendants with an explicit contentDescription makes a screen reader announce
    // ansageText for the whole row instead of the single texts; heightIn keeps a 56 dp touch
    // target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = ansageText }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The first line appears only when fachkraftKurz is non-null; weight(1f) lets the short
        // name shrink and ellipsize while the suffix keeps its width.
        termin.fachkraftKurz?.let { kurz ->
            // Fachkraft-Kürzel mit Vertretungshinweis
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    kurz,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = tinte,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // vertretung wins: if both flags are set, only the vertretung suffix shows, while
                // alleAnsage announces both.
                if (termin.vertretung) Text(
                    " · $vertretungTxt", style = MaterialTheme.typography.titleMedium,
                    color = tinte, maxLines = 1,
                )
                else if (termin.ohneVertretung) Text(
                    " · $ohneVertretungTxt", style = MaterialTheme.typography.titleMedium,
                    color = warnen, maxLines = 1,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Art/Bereich · Zeit · ausgefallen
        Text(
            alleArtZeit(termin, zeit) +
                if (termin.stand == "ausgefallen") " · $ausgefallen" else "",
            style = MaterialTheme.typography.bodyMedium,
            color = tinteLeise,
        )
        // 8a-Kennzeichnung und Person; entfällt, wenn beides fehlt
        val wer = alleWer(termin)
        if (termin.kennzeichnung8a || wer.isNotBlank()) {
            Text(
                buildAnnotatedString {
                    // The 8a label carries a trailing space, so with a blank wer the text is just
                    // the label and that space.
                    if (termin.kennzeichnung8a) withStyle(
                        SpanStyle(color = fehler, fontWeight = FontWeight.SemiBold)
                    ) { append("$paragraf8a ") }
                    append(wer)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = tinte,
            )
        }
    }
}

/**
 * Collects the non-empty parts in a fixed order and joins them with ", ", e.g. [name, vertretung
 * text, bereich, time range] gives "name, vertretung text, bereich, time range".
 */
@Composable
private fun alleAnsage(termin: Termin): String = buildList {
    (termin.fachkraft ?: termin.fachkraftKurz)?.let { add(it) }
    if (termin.vertretung) add(
        termin.vertretungFuer?.let { stringResource(R.string.wk_alle_vertretung_fuer, it) }
            ?: stringResource(R.string.wk_alle_vertretung)
    )
    if (termin.ohneVertretung) add(stringResource(R.string.wk_alle_ohne_vertretung))
    // Umgangsart-Wort, sonst Bereich; bei Diensten leer
    (termin.umgangsartWort ?: if (termin.istDienst) "" else termin.bereich)
        .takeIf { it.isNotBlank() }?.let { add(it) }
    // The time range is the only part added unconditionally, so the description is never empty.
    add(stringResource(R.string.kal_von_bis, termin.von, termin.bis))
    // The stand is matched against the exact lowercase string "ausgefallen"; the visible row uses
    // the same check.
    if (termin.stand == "ausgefallen") add(stringResource(R.string.stand_ausgefallen))
    if (termin.kennzeichnung8a) add(stringResource(R.string.kennzeichnung_8a))
    // Fremd: Kurzform — Eigene: Vorlesetitel oder Titel
    (if (termin.fremd) termin.kurzWer.orEmpty() else (termin.titelVorlesen ?: termin.titel))
        .takeIf { it.isNotBlank() }?.let { add(it) }
}.joinToString(", ")
