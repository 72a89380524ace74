/*
 * Shows the wordmark image with an animated drawing on top for 4.55 seconds, then calls onFertig;
 * a tap calls it sooner. One Animatable counts seconds, and the Canvas derives three values from
 * it each frame: how much of the mouth is uncovered, where the head of the run is, and how open
 * the eye in the O is. Drawing happens in a 1635 by 337 unit space scaled to the box width, always
 * in the order mouth, erasing stroke, run, blink. When the system animator scale is 0, only the
 * timer runs and a still picture is shown.
 */
package de.evmenix.unterwegs.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.MundGruen
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Total run time; the clock below counts the same span in seconds, 0 to 4.55.
 */
private const val DAUER_MS = 4550

/**
 * The box keeps this 1635:337 ratio, and the wordmark fills the top 307 units, leaving a strip
 * below it where the mouth reaches down to y 329.6.
 */
private const val BREITE = 1635.0f
private const val HOEHE = 337.0f
private const val BILD_HOEHE = 307.0f

/**
 * Run positions wrap every RUNDE units; stueck reduces them into this range before teil matches
 * them against the segments.
 */
private const val RUNDE = 906.0f

private const val HALT = 1727.5f

private const val O_BREITE = 168
private const val O_HOEHE = 170
private const val O_OBEN = 72
private const val O_LINKS = 874

/**
 * Middle row of the O: 72 + 170 / 2 = 157, the row both eyelid halves squash toward.
 */
private const val O_MITTE = O_OBEN + O_HOEHE / 2.0f

private const val BOGEN = "M826.9 112.7A69 69 0 1 0 826.9 201.3L901.1 112.7A69 69 0 1 1 906.6 207.14"
private const val KREUZ_OBEN = "M866.76 154.69L839.28 121.89L826.9 112.7"
private const val KREUZ_UNTEN = "M906.6 207.14A69 69 0 0 1 901.1 201.3L889.32 191.6L861.85 158.8"
/**
 * Curve from the mouth's left end (784, 294) to its right end (1000, 248). Stroked 84 wide it
 * covers the mouth band: its midpoint (882, 316.5) gives a stroke spanning y 274.5 to 358.5, while
 * the mouth there lies between about 304 and 327.
 */
private const val ZUG = "M784 294Q872 362 1000 248"
private const val MUND = "M783.6 294.5L785.3 298.6L787.9 301.7L790.6 304.6L793.6 307.2L796.7 309.7L799.9 312.1L803.3 314.3L806.8 316.4L810.3 318.3L814.0 320.1L817.7 321.8L821.5 323.3L825.4 324.6L829.3 325.8L833.3 326.8L837.3 327.7L841.4 328.4L845.4 328.9L849.5 329.3L853.6 329.5L857.8 329.6L861.9 329.6L866.0 329.4L870.0 329.0L874.1 328.5L878.1 327.9L882.1 327.2L886.1 326.3L890.0 325.4L893.9 324.3L897.8 323.1L901.6 321.9L905.3 320.5L909.1 319.1L912.7 317.5L916.4 315.9L920.0 314.2L923.5 312.4L927.0 310.6L930.4 308.7L933.9 306.8L937.2 304.8L940.5 302.7L943.8 300.6L947.1 298.4L950.3 296.2L953.4 293.9L956.5 291.6L959.6 289.2L962.6 286.8L965.6 284.4L968.6 281.9L971.5 279.3L974.4 276.8L977.2 274.2L980.0 271.5L982.8 268.9L985.5 266.1L988.2 263.4L990.8 260.5L993.3 257.7L995.8 254.7L998.2 251.6L1000.4 248.4L999.6 247.6L996.2 249.4L992.8 251.3L989.6 253.2L986.3 255.2L983.1 257.3L980.0 259.3L976.8 261.3L973.6 263.3L970.4 265.3L967.2 267.3L964.1 269.2L960.9 271.1L957.7 273.1L954.5 274.9L951.3 276.8L948.0 278.6L944.8 280.4L941.6 282.2L938.3 283.9L935.1 285.6L931.8 287.2L928.5 288.9L925.2 290.4L921.9 291.9L918.6 293.4L915.3 294.8L911.9 296.2L908.6 297.5L905.2 298.8L901.9 300.0L898.5 301.2L895.1 302.2L891.7 303.3L888.3 304.2L884.9 305.1L881.5 305.9L878.0 306.6L874.6 307.2L871.2 307.8L867.7 308.3L864.3 308.6L860.8 308.9L857.4 309.1L853.9 309.2L850.5 309.3L847.0 309.2L843.6 309.0L840.1 308.7L836.7 308.3L833.3 307.8L829.9 307.2L826.4 306.6L823.0 305.8L819.6 304.9L816.2 303.9L812.8 302.9L809.5 301.7L806.1 300.5L802.7 299.3L799.3 297.9L795.8 296.6L792.3 295.2L788.7 294.0L784.4 293.5Z"

/**
 * Die Startanimation. Ruft [onFertig] nach Ablauf auf oder sobald
 * auf das Bild getippt wird.
 */
@Composable
fun Startbild(onFertig: () -> Unit) {
    val context = LocalContext.current
    // True when the animator duration scale is 0. The lookup falls back to 1 when the setting is
    // absent, and remember reads it only once.
    val ohneBewegung = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f,
        ) == 0f
    }

    // Reading its value inside the draw lambda redraws the Canvas on every animation frame.
    val uhr = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Without motion the clock stays at 0 and only the wait runs, so the end still comes after
        // 4.55 s.
        if (ohneBewegung) {
            delay(DAUER_MS.toLong())
        } else {
            uhr.animateTo(
                DAUER_MS / 1000.0f,
                tween(DAUER_MS, easing = LinearEasing),
            )
        }
        onFertig()
    }

    val schleife = remember { Schleife() }

    // Same drawable as the Image, loaded as a bitmap so zwinkern can copy the O out of it.
    val wortmarke = ImageBitmap.imageResource(R.drawable.evmenix_go_wortmarke)
    val mund = remember { PathParser().parsePathString(MUND).toPath() }
    val bogen = remember { PathParser().parsePathString(ZUG).toPath() }
    // Measured once; the per-frame segment below is taken in this length.
    val laenge = remember { PathMeasure().apply { setPath(bogen, false) }.length }
    val quelle = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(grund)
            .clickable(interactionSource = quelle, indication = null, onClick = onFertig),
        contentAlignment = Alignment.Center,
    ) {
        // Im Hochformat lesbar, im Querformat bleibt es mittig.
        Box(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                // aspectRatio erwartet Breite/Höhe.
                .aspectRatio(BREITE / HOEHE)
                .clearAndSetSemantics { contentDescription = "Wegbild" },
            contentAlignment = Alignment.TopCenter,
        ) {
            Image(
                painter = painterResource(R.drawable.evmenix_go_wortmarke),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(BREITE / BILD_HOEHE),
                contentScale = ContentScale.FillBounds,
            )
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Eigene Ebene, damit DstOut nur die Zeichnung dieses Canvas ausstanzt
                        compositingStrategy = CompositingStrategy.Offscreen
                    },
            ) {
                // Converts drawing units to pixels. Because the box keeps the 1635:337 ratio, this
                // one factor fits both axes.
                val f = size.width / BREITE
                val t = uhr.value

                // Die Zuglinie stanzt den noch nicht gezeichneten Teil des Mundes aus.
                val wert = ((t - 1.2f) / 1.0f).coerceIn(0f, 1f)
                // From t 1.2 to 2.2 s, wert rises from 0 to 1 and is eased by Auf; at t 1.7, wert
                // is 0.5. Without motion it is 1, and the whole mouth shows at once.
                val gleiten = if (ohneBewegung) 1f else Auf.transform(wert)
                // Without motion the run and the blink are left out.
                val kopf = if (ohneBewegung) null else laufKopf(t)
                val augen = if (ohneBewegung) 1f else lidOffen(t)
                // Order matters: the DstOut stroke clears only what this layer already holds,
                // which is the mouth, so the run and blink drawn afterwards stay whole.
                scale(f, f, Offset.Zero) {
                    // 1) Mund
                    drawPath(mund, MundGruen)
                    // 2) Zuglinie
                    if (gleiten < 1f) {
                        drawPath(
                            Path().also {
                                // Keeps the curve from laenge times gleiten to its end, so the
                                // mouth is uncovered from its left end rightwards; at gleiten 1
                                // nothing is erased.
                                PathMeasure().apply { setPath(bogen, false) }.getSegment(
                                    laenge * gleiten,
                                    laenge,
                                    it,
                                    true
                                )
                            },
                            Color.Black,
                            style = Stroke(
                                width = 84f
                            ),
                            blendMode = BlendMode.DstOut
                        )
                    }

                    // 3) Lauf

                    if (kopf != null) lauf(schleife, kopf)

                    // 4) Zwinkern

                    if (augen < 1f) zwinkern(wortmarke, augen, schleife, kopf)
                }
            }
        }
    }
}

/* ──────────── Zwinkern ──────────── */

/**
 * Lidschlag im O: beide Hälften werden zur Mitte hin gestaucht neu gezeichnet,
 * bei fast geschlossenem Auge erscheint ein Strich.
 */
private fun DrawScope.zwinkern(
    wortmarke: ImageBitmap,
    offen: Float,
    schleife: Schleife,
    kopf: Float?,
) {
    // Das O der Wortmarke mit dem Grund übermalen
    drawRect(
        color = grund,
        topLeft = Offset(O_LINKS.toFloat(), O_OBEN.toFloat()),
        size = Size(O_BREITE.toFloat(), O_HOEHE.toFloat()),
    )

    // The floor of 0.02 keeps the scale from collapsing to zero height. A near-closed eye is
    // covered by the line drawn below.
    val weit = offen.coerceAtLeast(0.02f)
    // The top half clips from the top of the O to 157.5, and the bottom half from 156.5 downward,
    // so the halves overlap by one unit. The clip is set after the scale, so it is squashed about
    // the middle row along with the copy.
    listOf(
        O_OBEN.toFloat() to O_MITTE + 0.5f,
        O_MITTE - 0.5f to O_OBEN + O_HOEHE.toFloat(),
    ).forEach { (oben, unten) ->
        withTransform({
            // zur Mitte stauchen
            scale(1f, weit, Offset(0f, O_MITTE))
            // auf die jeweilige Hälfte beschränken
            clipRect(O_LINKS.toFloat(), oben, O_LINKS.toFloat() + O_BREITE, unten)
        }) {
            // The same numbers serve as bitmap pixels and as drawing units. The copy lines up with
            // the Image only while the bitmap's pixel grid matches the 1635 by 307 space.
            drawImage(
                image = wortmarke,
                srcOffset = IntOffset(O_LINKS, O_OBEN),
                srcSize = IntSize(O_BREITE, O_HOEHE),
                dstOffset = IntOffset(O_LINKS, O_OBEN),
                dstSize = IntSize(O_BREITE, O_HOEHE),
            )
            // The rectangle above also painted over the run inside the O, so the run is drawn
            // again here and blinks with the letter.
            if (kopf != null) lauf(schleife, kopf)
        }
    }
    // Fades the closed-eye line in as the lid shuts: offen 0.30 gives 0, offen 0.20 gives 0.5, and
    // offen 0.10 or less gives full opacity.
    val strich = ((0.30f - offen) / 0.20f).coerceIn(0f, 1f)
    if (strich > 0f) {
        drawLine(
            color = MundGruen,
            start = Offset(884f, O_MITTE),
            end = Offset(1023f, O_MITTE),
            strokeWidth = 21f,
            cap = StrokeCap.Round,
            alpha = strich,
        )
    }
}

/**
 * Zu starts slowly and closes the lid. Auf ends slowly and is used both to open the lid and to
 * uncover the mouth.
 */
private val Zu = CubicBezierEasing(0.42f, 0f, 1f, 1f)
private val Auf = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/** Bremst den Lauf gegen Ende ab. */
private val Bremse = CubicBezierEasing(0.10f, 0.33f, 0.25f, 1.0f)

private val LaufGruen = Color(0xFF5E8273)

/**
 * Returns null before 0.2 s, then moves the head from 871.1 to 1727.5 over 2 s and holds it there,
 * so the run stays drawn until the end.
 */
private fun laufKopf(t: Float): Float? {
    if (t < 0.2f) return null
    // For example, at t 1.2: w is 0.5, fz is 0.4 / 0.55 ≈ 0.727, and the head is at ≈ 871.1 +
    // 622.8 = 1493.9.
    val w = ((t - 0.2f) / 2.0f).coerceIn(0f, 1f)
    // The first 55% of the time covers 80% of the way at constant speed, and Bremse eases the
    // rest. Both branches give 0.80 at w 0.55. Bremse's starting slope, 3.3 × 0.20 / 0.45 ≈ 1.47,
    // is close to the linear 0.80 / 0.55 ≈ 1.45, so the speed barely jumps at the switch.
    val fz = if (w < 0.55f) (w * 0.80f) / 0.55f
    else Bremse.transform((w - 0.55f) / 0.45f) * 0.20f + 0.80f
    return fz * 856.4f + 871.1f
}

/**
 * Eye openness, where 1 is open. Starting at 2.7 s, the lid closes over 110 ms, stays shut for 80
 * ms, and reopens over 160 ms. Each boundary is continuous, because Zu(1) and Auf(1) are both 1.
 */
private fun lidOffen(t: Float): Float {
    // Milliseconds since the blink began; for example, t 2.755 gives 55, halfway through closing.
    val zeit = (t - 2.7f) * 1000
    if (zeit < 0) return 1f // noch vor dem Lidschlag
    return when {
        zeit < 110 -> 1f - Zu.transform(zeit / 110f)

        zeit < 190 -> 0f

        zeit < 350 -> Auf.transform((zeit - 190) / 160f)

        else       -> 1f
    }
}

/* ──────────── Der Zug ──────────── */

/**
 * 16 überlappende Stücke, die alle am Kopf enden; mit je 0,2 Deckkraft
 * ergibt das einen nach hinten auslaufenden Schweif.
 */
private fun DrawScope.lauf(schleife: Schleife, kopf: Float) {
    // Piece i runs from the head minus i × 8.5 to the head. The last 8.5 units behind the head get
    // all 16 layers, about 1 − 0.8^16 ≈ 0.97 opacity, while the tail 136 units back gets one
    // layer, 0.2.
    for (i in 1..16) {
        stueck(
            schleife,
            kopf - i * 136f / 16f,
            kopf
        )
    }
}

/**
 * Ein Stück des Laufs, auf eine Runde zurückgerechnet. Reicht es über den
 * Anfang der Runde hinaus, wird es in zwei Teile zerlegt.
 */
private fun DrawScope.stueck(schleife: Schleife, von: Float, bis: Float) {
    // Reduces by the round that contains bis. For example, with von 864 and bis 1000, basis is
    // 906, a is −42 and b is 94, so it draws 864 to 906 and 0 to 94.
    val basis = floor(bis / RUNDE) * RUNDE
    val a = von - basis
    val b = bis - basis
    // Only one wrap is split, which suffices while pieces are at most 136 long against a 906
    // round.
    if (a < 0) {
        teil(schleife, a + RUNDE, RUNDE)
        teil(schleife, 0f, b)
    } else {
        teil(schleife, a, b)
    }
}

/**
 * Intersects [a, b] with each segment's [von, bis] and maps the overlap linearly onto that
 * segment's measured length. For example, a segment from 100 to 300 with length 250 and an overlap
 * of 150 to 200 yields getSegment(62.5, 125).
 */
private fun DrawScope.teil(schleife: Schleife, a: Float, b: Float) {
    val stil = Stroke(width = 21f, join = StrokeJoin.Round)
    for (stueck in schleife.stuecke) {
        val p = max(a, stueck.von); val q = min(b, stueck.bis)
        if (p >= q) continue
        val m = stueck.mass.length
        val pfad = Path().also {
            stueck.mass.getSegment((p - stueck.von) / (stueck.bis - stueck.von) * m,
                (q - stueck.von) / (stueck.bis - stueck.von) * m, it, true)
        }
        // ClipOp.Difference removes the schleife.luecke area from the stroke, only for segments
        // flagged luecke.
        if (stueck.luecke) {
            // Die Lücke der Schleife bleibt frei
            clipPath(schleife.luecke, ClipOp.Difference) {
                drawPath(pfad, LaufGruen, alpha = 0.2f, style = stil)
            }
        } else {
            drawPath(pfad, LaufGruen, alpha = 0.2f, style = stil)
        }
    }
}
