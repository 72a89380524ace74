package de.evmenix.unterwegs.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Wortmarke der App als Bild, darunter optional eine einzeilige
 * Zusatzzeile mit dem Träger in ruhiger Tinte.
 */
@Composable
fun Wortmarke(traeger: String, modifier: Modifier = Modifier) {
    // Erkennungssatz für Screenreader: Marke und Träger zusammen,
    // leere Teile entfallen.
    val erkennung = listOf("EvmeNix Go", traeger)
        .filter { it.isNotBlank() }
        .joinToString(", ")
    // The 48dp minimum height and centred arrangement keep the mark vertically centred even
    // without a second line.
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) { contentDescription = erkennung },
        verticalArrangement = Arrangement.Center,
    ) {
        // The image has no description of its own because the column's merged semantics already
        // announce the brand. Height is fixed at 20dp, and Fit scales the width to match.
        Image(
            painterResource(R.drawable.evmenix_go_wortmarke),
            contentDescription = null,
            modifier = Modifier.height(20.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
        )
        // A blank name is skipped here just as in the announcement. For example, "  " reads as
        // "EvmeNix Go".
        if (traeger.isNotBlank()) {
            // A single unwrapped line with an ellipsis keeps long names from growing the height.
            Text(
                text = traeger,
                color = tinteLeise,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
