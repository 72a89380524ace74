package de.evmenix.unterwegs.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath

// Die Schleife als Folge von Teilpfaden, jeder mit seinem Laengenbereich auf dem Gesamtweg.
internal class Schleife {
    /** Ein Teilpfad mit seinem Bereich `von`..`bis` auf dem Gesamtweg und vorgemessener Laenge. */
    class Stueck(d: String, val von: Float, val bis: Float, val luecke: Boolean) {
        val pfad: Path = PathParser().parsePathString(d).toPath()
        /**
         * Measured once when the piece is built; `false` keeps the path open, so the length is not
         * closed back to the start.
         */
        val mass: PathMeasure = PathMeasure().also { it.setPath(pfad, false) }
    }

    /**
     * The ranges are contiguous, since each `von` equals the previous `bis`, so the three pieces
     * cover 0..906 without overlap.
     */
    val stuecke: List<Stueck> = listOf(
        Stueck(
            "M826.9 112.7A69 69 0 1 0 826.9 201.3L901.1 112.7A69 69 0 1 1 906.6 207.14",
            0f, 782.23f, luecke = false,
        ),
        Stueck(
            "M906.6 207.14A69 69 0 0 1 901.1 201.3L889.32 191.6L861.85 158.8",
            782.23f, 848.1f, luecke = true,
        ),
        Stueck(
            "M866.76 154.69L839.28 121.89L826.9 112.7",
            848.1f, 906f, luecke = true,
        ),
    )

    /** Kreis um (864, 157) mit Radius 26. */
    val luecke: Path = Path().also {
        // This Rect constructor takes a centre and a radius, so 13 * 2 gives radius 26.
        it.addOval(Rect(Offset(864f, 157f), 13f * 2f))
    }
}
