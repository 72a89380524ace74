/*
 * Shared Compose building blocks give the app's screens one look: buttons, an empty-list frame, an
 * error box and a search field, all drawing their colors and shapes from the theme values. The
 * search field holds no state of its own, so the caller owns the text. An error travels as a
 * keyword in a Throwable's message: ohneNetz checks it for "kein_netz", and fehlerSatz turns any
 * keyword into a string resource, with unknown keywords falling back to the generic one. The JSON
 * helpers read lists leniently, skipping entries of the wrong kind. kommazahl writes 1200.0 as
 * "1200", because toPlainString prevents the exponent form 1.2E+3 that stripTrailingZeros
 * produces.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlau
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.leerForm
import de.evmenix.unterwegs.ui.theme.rand
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Der blaue Hauptknopf.
 */
@Composable
fun Hauptknopf(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // heightIn sets only a minimum of 44dp, so short labels still give a comfortable touch height
    // and long or wrapped labels can grow taller.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 44.dp),
        shape = knopfForm,
        colors = ButtonDefaults.buttonColors(
            containerColor = famBlau,
        ),
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 9.dp),
    ) {
        // The label uses labelLarge so it matches the secondary button's text.
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Der umrandete Zweitknopf, wahlweise mit Zeichen und als „an“ hervorgehoben.
 */
@Composable
fun Zweitknopf(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    zeichen: Int? = null,
    enabled: Boolean = true,
    beschreibung: String? = null,
    an: Boolean = false,
) {
    // When beschreibung is null the modifier chain gets an empty Modifier, and the visible text
    // remains the only accessible label. The an flag swaps the white fill and ink for the light
    // blue fill and pressed blue. The border stays rand in both states.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .heightIn(min = 48.dp)
            .then(beschreibung?.let { Modifier.semantics { contentDescription = it } } ?: Modifier),
        shape = knopfForm,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (an) famBlauHell else Color.White,
            contentColor = if (an) famBlauGedrueckt else tinte,
            disabledContentColor = tinteLeise,
        ),
        border = BorderStroke(1.dp, rand),
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 9.dp),
    ) {
        // zeichen is a drawable resource id passed to painterResource, and the icon sits before
        // the label only when one is given.
        if (zeichen != null) {
            // A null contentDescription keeps screen readers from announcing the icon on top of
            // the button text.
            Icon(painter = painterResource(zeichen), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Der gestrichelte Rahmen einer leeren Liste. */
@Composable
fun Leerzustand(
    titel: String,
    text: String? = null,
    modifier: Modifier = Modifier,
) {
    // The title and the optional text share one style and differ only in color.
    val stil = MaterialTheme.typography.bodyMedium
    // drawBehind sits after background and before padding, so the dashed border traces the full
    // rounded area while the padding only shifts the content inward.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(grund, leerForm)
            .drawBehind {
                // The stroke is centered on its path, so the rectangle is inset by half the width
                // on each side. At a density of 2, breite is 2px, and a 300×100px box gets a rect
                // at (1,1) sized 298×98, which keeps the whole line inside the bounds. The dashes
                // run 5dp on and 4dp off.
                val breite = 1.dp.toPx()
                drawRoundRect(
                    color = rand,
                    topLeft = Offset(breite / 2, breite / 2),
                    size = Size(size.width - breite, size.height - breite),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(
                        width = breite,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(titel, style = stil, color = tinte)
        // The second line appears only when text is non-null, in the muted ink; spacedBy puts 6dp
        // between the lines.
        if (text != null) Text(text, style = stil, color = tinteLeise)
    }
}

/** Der rote Kasten für Fehler. */
@Composable
fun Meldung(text: String, modifier: Modifier = Modifier) {
    val stil = MaterialTheme.typography.bodyMedium
    // background comes before padding, so the red fill surrounds the text. The Polite live region
    // makes screen readers announce the message when it appears or changes, without interrupting
    // current speech.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(fehlerGrund, knopfForm)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        style = stil,
        color = fehler,
    )
}

/** Aus einer Fehlerkennung der App ein Satz. */
@Composable
fun fehlerSatz(wort: String): String = stringResource(
    when (wort) {
        "zu_viele" -> R.string.fehler_zu_viele
        "kein_netz" -> R.string.fehler_kein_netz
        "gesperrt" -> R.string.fehler_gesperrt
        "keine_fachkraft" -> R.string.fehler_keine_fachkraft
        "adresse" -> R.string.fehler_adresse
        "passwort" -> R.string.fehler_passwort
        else -> R.string.fehler_unbekannt
    },
)

/**
 * Ein Suchfeld mit Knopf zum Leeren, sobald etwas eingegeben ist.
 */
@Composable
fun Suchfeld(
    wert: String,
    onWert: (String) -> Unit,
    wort: String,
    modifier: Modifier = Modifier,
) {
    // The label is resolved here because stringResource is composable and cannot run inside the
    // semantics block below.
    val leeren = stringResource(R.string.suche_leeren)
    // The contentDescription repeats the placeholder, so the field stays described after typing
    // hides it. trailingIcon is null for empty input, so the clear button shows only once there is
    // text.
    OutlinedTextField(
        value = wert,
        onValueChange = onWert,
        placeholder = { Text(wort) },
        singleLine = true,
        shape = knopfForm,
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = wort },
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = famBlau,
            unfocusedBorderColor = rand,
        ),
        trailingIcon = if (wert.isEmpty()) null else {
            {
                // Clicking passes "" to onWert. The field empties only when the caller feeds that
                // value back as wert. The 48dp size keeps a full touch target around the close
                // icon.
                IconButton(
                    onClick = { onWert("") },
                    modifier = Modifier
                        .size(48.dp)
                        .semantics { contentDescription = leeren },
                ) { Icon(Icons.Default.Close, contentDescription = null) }
            }
        },
    )
}

/** Ob der Fehler fehlendes Netz meldet. */
fun Throwable.ohneNetz(): Boolean = this.message == "kein_netz"

/** Dasselbe als Aufruf mit dem Fehler in Klammern. */
@JvmName("ohneNetzVon")
fun ohneNetz(t: Throwable): Boolean = t.ohneNetz()

/** Deutsche Tages- und Monatsnamen, Dezimalkomma. */
val DEUTSCH: Locale = Locale.GERMANY

/** Die Objekte einer JSON-Liste; ohne Liste keine, Einträge anderer Art fallen weg. */
fun objekte(liste: JSONArray?): List<JSONObject> =
    if (liste == null) emptyList() else (0 until liste.length()).mapNotNull { liste.optJSONObject(it) }

/** Die Texte einer JSON-Liste; ohne Liste keine. */
fun JSONArray?.texte(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** Eine Zahl mit Dezimalkomma und ohne überflüssige Nullen: 12.0 → "12", 12.50 → "12,5". */
fun kommazahl(zahl: Double): String =
    BigDecimal.valueOf(zahl).stripTrailingZeros().toPlainString().replace('.', ',')
