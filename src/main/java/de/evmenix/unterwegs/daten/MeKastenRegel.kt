package de.evmenix.unterwegs.daten

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

/**
 * Die Regel für den Kasten auf dem Gerät der Familie.
 * Reiner Programm-Text, ohne Android.
 *
 *  - Ein QR-Bild entsteht nur, wenn sein Inhalt der Link mit einem Code
 *    aus Großbuchstaben und Ziffern ist.
 *  - Der Code wird in Dreiergruppen aufgereiht.
 */
object MeKastenRegel {

    /** Anfang jedes erlaubten QR-Inhalts. */
    const val LINK = "evmenix-familie://fachkraft/"

    /**
     * Der Code, in Dreiergruppen, nur Buchstaben und Ziffern, groß geschrieben.
     */
    fun gruppen(code: String): String {
        // Locale.ROOT keeps upper-casing independent of the device language. "ab-12cd3" gives "AB1
        // 2CD 3"; the last group may be shorter.
        val rein = code.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
        return rein.chunked(3).joinToString(" ")
    }

    /**
     * Darf dieses Bild gezeichnet werden? Nur der Link, gefolgt von
     * Großbuchstaben und Ziffern.
     */
    fun qrErlaubt(qr: String): Boolean {
        // Needs at least one character after the link, and all of them must be ASCII A–Z or 0–9.
        // Anything else rejects the whole content.
        if (!qr.startsWith(LINK) || qr.length <= LINK.length) return false
        return qr.substring(LINK.length).all { it in 'A'..'Z' || it in '0'..'9' }
    }

    /**
     * Darf dieser Kasten gezeigt werden?
     */
    fun zeigbar(k: MeKasten): Boolean {
        // An unknown state hides the box. State "code" also needs QR content that qrErlaubt
        // accepts.
        return when (k.zustand) {
            "verbunden" -> k.verbunden.isNotBlank()
            "bestaetigen", "wartet" -> k.satz.isNotBlank()
            "code" -> k.code.isNotBlank() && qrErlaubt(k.qr)
            else -> false
        }
    }

    /**
     * Die Punkte der QR auf ein Gitter rechnen; null, wenn der Inhalt nicht
     * erlaubt ist oder das Kodieren scheitert.
     */
    fun qrPunkte(qr: String): BitMatrix? {
        if (!qrErlaubt(qr)) return null
        return try {
            // Size 0 gives the smallest matrix, one cell per module, plus a one-module margin.
            QRCodeWriter().encode(
                qr,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1),
            )
        } catch (_: Throwable) {
            // Kodieren gescheitert: kein Bild
            null
        }
    }

    /**
     * Die Abschrift für TalkBack: der Code Zeichen für Zeichen, durch
     * Leerzeichen getrennt, damit jedes Zeichen einzeln gesagt wird.
     */
    fun vorlesen(code: String): String {
        // Unlike gruppen, case is kept here: "a-1b" gives "a 1 b".
        val rein = code.filter { it.isLetterOrDigit() }
        return rein.toList().joinToString(" ")
    }
}
