/*
 * Builds the menu pieces of the Compose UI: a labelled button that opens the menu, animation specs
 * for opening and closing, a check of the system animator scale, a drawn back arrow whose length
 * follows a lambda, and a menu row with an optional count badge. menueFahrt takes a motion flag,
 * such as the value bewegungAn returns, and picks a snap or a tween from it. Both clickable
 * composables replace their children's semantics with a single description and a Button role, so a
 * screen reader announces each one as one control.
 */
package de.evmenix.unterwegs.ui

import android.provider.Settings
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.fehlerGrund
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie

@Composable
fun MenueKnopf(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Beschreibung für das Vorlesen der Schaltfläche.
    val beschriftung = stringResource(R.string.menue_oeffnen)
    Column(
        // Mindestfläche 48 dp.
        modifier = modifier.widthIn(min = 48.dp).heightIn(min = 48.dp)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            // Ersetzt die Semantik von Icon und Text durch eine Beschreibung.
            .clearAndSetSemantics {
                // The label was read into beschriftung beforehand because stringResource is
                // composable and cannot be called inside this semantics block.
                contentDescription = beschriftung
                // The role is set here as well so that the replaced semantics still announce a
                // button.
                role = Role.Button
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the column's own description already names the
        // control.
        Icon(
            painter = painterResource(R.drawable.ic_menue),
            contentDescription = null,
            modifier = Modifier.size(36.dp, 28.dp),
            tint = tinteLeise,
        )
        Text(
            text = stringResource(R.string.menue),
            color = tinteLeise,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
    }
}

// Öffnen 380 ms, Schließen 300 ms; ohne Bewegung springt der Wert sofort.
fun menueFahrt(auf: Boolean, bewegung: Boolean): AnimationSpec<Float> {
    // snap() moves the value straight to its target with no duration, so the menu opens or closes
    // in a single frame.
    if (!bewegung) return snap()
    return if (auf) {
        // Both branches use a tween with CubicBezierEasing control points (x1, y1, x2, y2). Only
        // the duration and the first and third points differ.
        tween(380, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))
    } else {
        tween(300, easing = CubicBezierEasing(0.3f, 0f, 0.4f, 1f))
    }
}

// false, wenn die System-Animationsskala auf 0 steht; bei Fehlern gilt 1.
@Composable
fun bewegungAn(): Boolean {
    val context = LocalContext.current
    // remember has no keys, so the setting is read once for this composition. A change to the
    // system scale while the UI is shown is not picked up.
    return remember {
        // Any exception from the settings lookup falls back to a scale of 1, which counts as
        // motion on. A scale of 0.5 gives true and 0 gives false.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
        }.getOrDefault(1f) > 0f
    }
}

// SchwungPfeil: Rückpfeil mit animierbarer Länge, Spitze streckt sich über 1 hinaus
@Composable
private fun SchwungPfeil(lauf: () -> Float, tint: Color, modifier: Modifier = Modifier) {
    // lauf is called inside the draw block, so a state read there triggers only a redraw, not a
    // recomposition.
    Canvas(modifier) {
        // Example on a 48×48 px canvas: max = 24, and lauf = 1 puts the tip at (43.2, 24). The
        // barbs are then 4.32 px long and the shaft starts at (6.72, 35.52).
        val max = size.minDimension * 0.5f
        val ende = Offset(size.width * 0.40f + max * lauf(), size.height * 0.5f)
        val spitze = max * 0.18f
        val breite = 2.dp.toPx()
        // Schaft von unten links schräg ansteigend nach rechts.
        drawLine(
            tint, Offset(size.width * 0.14f, size.height * 0.74f), ende,
            strokeWidth = breite, cap = StrokeCap.Round,
        )
        // V-Spitze am Ende des Schafts.
        rotate(137f, ende) {
            // Each barb is first drawn as a line pointing right from the tip and then rotated
            // about the tip. 137° and 223° mirror each other across the horizontal.
            drawLine(
                tint, ende, Offset(ende.x + spitze, ende.y),
                strokeWidth = breite, cap = StrokeCap.Round,
            )
        }
        rotate(223f, ende) {
            drawLine(
                tint, ende, Offset(ende.x + spitze, ende.y),
                strokeWidth = breite, cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Eine Menuezeile mit Symbol, Wort und optionaler Zahl; fuer Bedienungshilfen
 * eine einzige Schaltflaeche mit eigener Ansage.
 */
@Composable
fun Zeile(
    wort: String,
    zeichen: Int,
    aktiv: Boolean,
    zahl: Int = 0,
    rot: Boolean = false,
    satz: String = "",
    onClick: () -> Unit,
) {
    // Mit Zahl und Satz wird der Satz an die Ansage angehaengt.
    val ansage = if (zahl > 0 && satz.isNotBlank()) "$wort, $satz" else wort
    // The background is filled only when aktiv is true, and it uses the same knopfForm shape for
    // every row.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                if (aktiv) flaecheGefuellt else Color.Transparent,
                knopfForm,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp)
            .clearAndSetSemantics {
                contentDescription = ansage
                role = Role.Button
                // selected mirrors aktiv, so assistive services report the highlighted row as
                // selected.
                selected = aktiv
            },
    ) {
        Icon(
            painter = painterResource(zeichen),
            contentDescription = null,
            tint = tinteLeise,
            modifier = Modifier.size(24.dp),
        )
        // weight(1f) gives the word all the width the icon and badge leave free. A long word is
        // cut with an ellipsis instead of pushing the badge out.
        Text(
            wort,
            color = tinte,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
        // A zero or negative zahl shows no badge, and the ansage then falls back to the bare word.
        if (zahl > 0) {
            // At its 20 dp minimum height the 10 dp corners make the ends fully round. A single
            // digit gives a circle and longer numbers a pill.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .heightIn(min = 20.dp)
                    .widthIn(min = 20.dp)
                    .background(
                        if (rot) fehlerGrund else trennlinie,
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 6.dp),
            ) {
                // rot switches both the badge background and the digit colour to the error pair.
                Text(
                    zahl.toString(),
                    color = if (rot) fehler else tinteLeise,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
