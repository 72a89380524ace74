/*
 * Builds the German summary entries for a workspace screen from a Kacheln snapshot and a list of
 * Anfrage, with small helpers that turn counts and ISO date strings into text.
 * ArbeitsplatzEintraege derives each entry's status text, colour tone and badge number from the
 * same Kacheln fields, and hands every entry a click action that passes an Unterseite to onWahl.
 * While kacheln is null, the Vertretung and Aufgaben entries fall back to the "not yet" text and
 * tonStill, and the Handgeld entry is left out.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Anfrage
import de.evmenix.unterwegs.daten.Kacheln
import de.evmenix.unterwegs.ui.theme.Kachelton
import de.evmenix.unterwegs.ui.theme.tonAmber
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.tonRot
import de.evmenix.unterwegs.ui.theme.tonStill
import java.text.NumberFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DE = Locale.GERMANY
/**
 * The list index equals the number it spells, so ZAHLWORT[3] is "drei". Only 0 to 12 have a word.
 */
private val ZAHLWORT = listOf("keine", "eine", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf")

/** „eine Anfrage" / „zwei Aufgaben" / „drei Anfragen" — kleine Zahlen als Wort, größere als Ziffer. */
fun anzahl(n: Int, einzahl: String, mehrzahl: String, ein: String = "eine"): String {
    // For n == 1 the caller's form is used, so masculine nouns can read "ein Termin". Zero gives
    // "keine Anfragen", and values outside 0..12, negatives included, fall back to digits, e.g. 15
    // gives "15 Anfragen".
    val wort = if (n == 1) ein else if (n in ZAHLWORT.indices) ZAHLWORT[n] else n.toString()
    return "$wort ${if (n == 1) einzahl else mehrzahl}"
}

/** Stellt „Familie " voran, wenn der Name es nicht schon trägt. */
private fun familie(name: String) = if (name.startsWith("Familie ")) name else "Familie $name"

private fun euro(betrag: Double): String = NumberFormat.getCurrencyInstance(DE).format(betrag)

internal fun datumKurz(iso: String?): String {
    if (iso == null) return ""
    // A string that fails to parse is shown as given rather than dropped.
    return runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.", DE)) }.getOrDefault(iso)
}

internal fun wannKurz(iso: String?): String {
    if (iso == null) return ""
    // Unlike datumKurz, a parse failure yields an empty string. The input must carry an offset, so
    // a local date-time without one also ends up empty.
    return runCatching { OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM., HH:mm", DE)) }.getOrDefault("")
}


// -------------------------------------------------------------------- Arbeitsplatz

@Composable
fun ArbeitsplatzEintraege(
    kacheln: Kacheln?,
    anfragen: List<Anfrage>,
    teilen: Boolean,
    onWahl: (Unterseite) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Vertretung: eine einzelne offene Anfrage als Satz, sonst Anzahl der Anfragen und Lücken.
        val offeneAnfrage = anfragen.singleOrNull()
            ?.takeIf { kacheln != null && kacheln.anfragen == 1 }
        // With both counts positive, the parts are joined by " · ". With anfragen 0 and luecken 2,
        // only "zwei Termine" is used. With both zero, the text is ap_vertretung_nichts.
        val vertretStatus = when {
            kacheln == null -> stringResource(R.string.ap_noch_nicht)
            else -> listOfNotNull(
                offeneAnfrage?.let { stringResource(R.string.anfrage_satz, it.wer, it.klient, it.wann) }
                    ?: if (kacheln.anfragen > 0) stringResource(R.string.ap_vertretung_anfragen, anzahl(kacheln.anfragen, "Anfrage", "Anfragen")) else null,
                if (kacheln.luecken > 0) stringResource(R.string.ap_vertretung_luecken, anzahl(kacheln.luecken, "Termin", "Termine", "ein")) else null,
            ).joinToString(" · ").ifEmpty { stringResource(R.string.ap_vertretung_nichts) }
        }
        // Open requests outrank gaps, so the entry is red whenever anfragen > 0, even if luecken
        // is also positive.
        val vertretTon = when {
            kacheln == null -> tonStill
            kacheln.anfragen > 0 -> tonRot
            kacheln.luecken > 0 -> tonAmber
            else -> tonStill
        }
        Eintrag(stringResource(R.string.ap_vertretung), vertretStatus, vertretTon, R.drawable.ic_kachel_users,
            zahl = when {
                kacheln == null -> 0
                kacheln.anfragen > 0 -> kacheln.anfragen
                kacheln.luecken > 0 -> kacheln.luecken
                else -> 0
            }, onClick = { onWahl(Unterseite.Vertretung) })

        Eintrag(
            stringResource(R.string.ap_aufgaben),
            when {
                kacheln == null -> stringResource(R.string.ap_noch_nicht)
                // The due count is appended after a comma only when positive. It is looked up in
                // ZAHLWORT directly, so 1 reads "eine" and counts above 12 become digits.
                kacheln.aufgabenOffen == 0 -> stringResource(R.string.ap_aufgaben_nichts)
                else -> stringResource(R.string.ap_aufgaben_offen, anzahl(kacheln.aufgabenOffen, "Aufgabe", "Aufgaben", "eine")) +
                    if (kacheln.aufgabenFaellig > 0) ", " + stringResource(R.string.ap_aufgaben_faellig, ZAHLWORT.getOrElse(kacheln.aufgabenFaellig) { kacheln.aufgabenFaellig.toString() }) else ""
            },
            when {
                kacheln == null -> tonStill
                // Any due task turns the entry red, whatever the open count.
                kacheln.aufgabenFaellig > 0 -> tonRot
                else -> tonBlau
            },
            R.drawable.ic_kachel_note, kacheln?.aufgabenOffen ?: 0,
        ) { onWahl(Unterseite.Aufgaben) }

        // Comparing with true also covers a null kacheln, in which case the entry is omitted
        // rather than shown empty.
        if (kacheln?.handgeldDa == true) {
            Eintrag(
                stringResource(R.string.ap_handgeld),
                stringResource(R.string.ap_handgeld_karten, anzahl(kacheln.handgeldKarten, "Karte", "Karten", "eine")),
                tonStill, R.drawable.ic_kachel_karte, 0,
            ) { onWahl(Unterseite.Handgeld) }
        }

        // This entry depends only on teilen, so it appears even before kacheln is loaded.
        Eintrag(
            stringResource(R.string.wo_titel),
            stringResource(if (teilen) R.string.wo_eintrag_teilst else R.string.wo_eintrag_teilst_nicht),
            tonStill, R.drawable.ic_kachel_landkarte, 0,
        ) { onWahl(Unterseite.WoIstWer) }
    }
}
