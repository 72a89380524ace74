package de.evmenix.unterwegs.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ein PDF aus einer Datei, Seite für Seite gerendert.
 * PdfRenderer verlangt seekbare Dateizugriffe.
 */
internal class PdfDokument(private val datei: File) {
	private val fd = ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
	private val renderer = try { PdfRenderer(fd) } catch (e: Throwable) { runCatching { fd.close() }; throw e }
	private val sperre = Mutex()
	/** Seitenmaße je Seite, beim Öffnen gelesen — ohne Renderauftrag je Zeichnung. */
	private val masse = try {
		(0 until renderer.pageCount).map { seite ->
			renderer.openPage(seite).use { Pair(it.width, it.height) }
		}
	} catch (e: Throwable) {
		runCatching { renderer.close() }
		runCatching { fd.close() }
		throw e
	}

	val anzahl: Int get() = masse.size

	fun verhaeltnis(nr: Int): Float {
		val (breit, hoch) = masse[nr]
		// A page with zero height falls back to the ratio 0.7.
		return if (hoch > 0) breit / hoch.toFloat() else 0.7f
	}

	/** Seite in der gewünschten Breite (Pixel); Höhe folgt dem Seitenverhältnis. */
	suspend fun zeichnen(nr: Int, breitePx: Int): Bitmap? = withContext(Dispatchers.IO) {
		sperre.withLock { // PdfRenderer erlaubt je Dokument nur eine offene Seite
			// Any rendering failure yields null instead of throwing.
			runCatching {
				val (punktBreit, punktHoch) = masse[nr]
				val breite = breitePx.coerceIn(200, 2400)
				// The height keeps the page ratio. For example, 600×800 points at width 1200 gives
				// 1600 px.
				val hoehe = (breite.toFloat() * punktHoch / punktBreit.coerceAtLeast(1))
					.toInt().coerceAtLeast(1)
				val bild = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888)
				// Pages draw over existing pixels, so unfilled areas would otherwise stay
				// transparent.
				bild.eraseColor(0xFFFFFFFF.toInt())
				renderer.openPage(nr).use { seite ->
					seite.render(bild, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
				}
				bild
			}.getOrNull()
		}
	}

	fun schliessen() {
		// Each close runs separately, so one failure still lets the others and the delete run.
		runCatching { renderer.close() }
		runCatching { fd.close() }
		datei.delete()
	}
}
