/*
 * Renders, with Jetpack Compose, event rows and an application outline straight from JSONObject
 * data, and nothing is written back. AntragAbschnitt reads the "paragraphen" array and hands each
 * object to AntragParagraphZeile. Each row shows an icon, a monospace text and optional labels. It
 * also builds its screen-reader description through bausteinBeschreiber, which adds the chosen
 * entry via gewaehlterEintrag only for the two selection types. Values are read with org.json opt
 * lookups, so a missing key gives an empty string, null or false instead of throwing.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.tonAmber
import de.evmenix.unterwegs.ui.theme.tonBlau
import de.evmenix.unterwegs.ui.theme.trennlinie
import org.json.JSONObject

/*
 * Darstellung der Bezahlbarkeits-Prüfung einer Einzelfahrt.
 *
 * Reine Anzeige: jede Zeile bringt ihre fertige Wortform selbst mit.
 */

// ─── Ereignisse ─────────────────────────────────────────────────────────────────────────────────

@Composable
private fun AbrechnungEreignis(ereignis: JSONObject) {
    // ereignisSemantik returns a lambda that the semantics block below invokes; it gets the same
    // title and sentence that the visible Text children show.
    val semantik =
        ereignisSemantik(
            titel = ereignis.optString("titel"),
            satz = ereignis.optNonBlankString("satz"),
        )
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).semantics { semantik() }) {
        // When the event has no "icon" object, optJSONObject yields null and that null is passed
        // on to IconZuZeile unchanged.
        IconZuZeile(
            objekt = ereignis.optJSONObject("icon"),
            durchsagePfad = null,
            farben = LocalDurchsagenFarben.current,
            modifier = Modifier.padding(top = 2.dp).size(14.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The weight makes the text column take whatever width remains after the fixed 14dp icon
        // and the 8dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = ereignis.optString("titel"),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = tinte,
            )
            // The second, quieter line is composed only when optNonBlankString returns a value, so
            // an event without a sentence shows its title alone.
            ereignis.optNonBlankString("satz")?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = tinteLeise,
                )
            }
        }
    }
}

// ─── Antrag ─────────────────────────────────────────────────────────────────────────────────────

/** Ein Bildschirm-Beschreiber je Bausteintyp. */
private fun bausteinBeschreiber(
    bausteinTyp: String?,
    maskenSpec: JSONObject?,
    text: String,
    ausgewaehlt: Boolean,
) = "Schritt im Antrag: $text. " +
    when (bausteinTyp) {
        "pflichtText" -> "Freies Antragsfeld, Pflicht."
        "pflichtZahl" -> "Zahl, Pflicht."
        "pflichtHaken" -> "Ankreuzfeld, Pflicht."
        "pflichtSchalter" -> "Schalter, Pflicht."
        "pflichtAuswahl" ->
            "Auswahl, Pflicht." + gewaehlterEintrag(maskenSpec, ausgewaehlt)
        "stamm" -> "nimmt die Auswahl aus dem Kindesstamm auf."
        "stammAuswahl" ->
            "übernimmt einen Wert aus dem Kindesstamm, Pflicht." +
                gewaehlterEintrag(maskenSpec, ausgewaehlt)
        "selektor" -> "Bedingung, ergibt Ja oder Nein."
        "zusage" -> "Haken, muss gesetzt werden."
        "komposition" -> "ist die Vorlage der Seitengliederung."
        "routenText" -> "Freies Antragsfeld."
        "abschnittsTitel" -> "Abschnittstitel."
        "grussZeile" -> "Gruß-Zeile."
        "hinweisTipp" -> "Hinweis für Angehörige."
        "fusszeile" -> "Fußzeile."
        "reitknoten" -> "Link in eine andere Rechtsmasche."
        "zaehler" -> "Zählt die beigefügten Belege."
        "summenWort" -> "Übernimmt den Betrag als Wort."
        else -> "Baustein: $text."
    }

/** Der markierte Eintrag einer Auswahl. */
private fun gewaehlterEintrag(maskenSpec: JSONObject?, ausgewaehlt: Boolean): String {
    // Without the selection flag nothing is appended. For example, type "pflichtAuswahl", text
    // "Schule" and option text "Gymnasium" give "Schritt im Antrag: Schule. Auswahl, Pflicht.
    // Gewählt: Gymnasium.", but the same input with ausgewaehlt false stops after "Pflicht.".
    if (!ausgewaehlt) return ""
    // If optionZuAnzeige yields null, the elvis returns an empty string, so the description ends
    // at the type phrase instead of naming a missing entry.
    val eintrag = optionZuAnzeige(maskenOption(maskenSpec, "gewaehlt"))?.text ?: return ""
    return " Gewählt: $eintrag."
}

/**
 * The title is cut to one line with an ellipsis, so a long title keeps its height fixed above the
 * paragraph list.
 */
@Composable
private fun AntragTitel(titel: String) {
    // `heading()` lässt TalkBack den Titel als Überschrift ansagen.
    Text(
        text = titel,
        color = tinte,
        style = MaterialTheme.typography.titleSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Der ausfüllbare Antrag — **kein Formular**, sondern seine Gliederung.
 *
 * **Reine Anzeige.**
 */
@Composable
private fun AntragAbschnitt(antrag: JSONObject) {
    // The paragraphs are read from the "paragraphen" array on each composition, and the loop below
    // shows them in that order.
    val paragraphen = objekte(antrag.optJSONArray("paragraphen"))

    SehenklappeHouse(bildBeschreiber = "Der ausfüllbare Antrag") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A missing or empty "titel" falls back to "Antragsmasche", so the heading is never
            // blank.
            AntragTitel(antrag.optString("titel").ifEmpty { "Antragsmasche" })

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for (p in paragraphen) {
                    AntragParagraphZeile(p)
                }
            }
        }
    }
}

/** Ein Paragraph des Antrags. */
@Composable
private fun AntragParagraphZeile(p: JSONObject) {
    val untertitel = p.optNonBlankString("info")
    // An empty or missing "bausteinTyp" is mapped to null and lands in the else branch. Text
    // "Fahrtkosten" then yields "Schritt im Antrag: Fahrtkosten. Baustein: Fahrtkosten.", so the
    // text is spoken twice.
    val semantik =
        bausteinBeschreiber(
            bausteinTyp = p.optString("bausteinTyp").ifEmpty { null },
            maskenSpec = p.optJSONObject("maskenSpec"),
            text = p.optString("text"),
            ausgewaehlt = p.optBoolean("ausgewaehlt"),
        )

    // The description string is set on the column that holds the icon, the text, the paragraph
    // label and the info line together.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = semantik },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            IconZuZeile(
                objekt = p.optJSONObject("icon"),
                durchsagePfad = null,
                farben = LocalDurchsagenFarben.current,
                modifier = Modifier.size(16.dp),
            )
            // The weight pushes the optional paragraph label to the row's end and lets a long text
            // take the space between it and the icon.
            Text(
                text = p.optString("text"),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                color = tinte,
                modifier = Modifier.weight(1f),
            )
            // The paragraph label is composed only for a non-empty "paragraph" value; optString
            // gives "" when the key is missing, so the label is skipped then.
            p.optString("paragraph").takeIf { it.isNotEmpty() }?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                    color = tinteLeise,
                )
            }
        }
        // The info line sits below the icon row and appears only when optNonBlankString returned a
        // value for "info".
        untertitel?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = tinteLeise,
            )
        }
    }
}
