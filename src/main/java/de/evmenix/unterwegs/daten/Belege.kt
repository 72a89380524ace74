package de.evmenix.unterwegs.daten

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Belegbild-Transport.
 *
 * Zwei Reisen, je ihre eigene Wartehalde:
 * - [kameraZiel]/[ausKamera]: der Kamera-Treffer wird in der App-Datenablage geparkt, bis er
 *   abgeholt wird; [alteKameraFotosWeg] räumt weg, was laut [Loeschregel] abgelaufen ist.
 * - [zuruecklegen]/[planen]: der Beleg wartet auf den nächsten Versand.
 *   {kugel}.bin trägt die fertigen Bytes, {kugel}.json daneben Pfad und Mime-Type.
 *   Versendet wird über WorkManager.
 */
object Belege {

    private const val ARBEIT = "evmenix-belege"
    private const val WARTEN = "belege-warten"
    private const val KAMERA = "belege-kamera"

    /** Längste Bildseite nach dem Verkleinern. */
    private const val SEITE = 2000

    /** Wohin die Aufnahme gehen soll: in die App-Datenablage, nicht in die Galerie. Die Uri
     *  kommt vom FileProvider unter {package}.belege. */
    fun kameraZiel(kontext: Context): Pair<File, Uri> {
        val ordner = File(kontext.filesDir, KAMERA).apply { mkdirs() }
        // A random name per shot keeps parallel captures from overwriting each other.
        val datei = File(ordner, "${UUID.randomUUID()}.jpg")
        val uri = FileProvider.getUriForFile(
            kontext, "${kontext.packageName}.belege", datei,
        )
        return datei to uri
    }

    /**
     * Liest den Kamera-Treffer ein — verkleinert und gedreht. Die Datei wird danach gelöscht.
     */
    fun ausKamera(datei: File): Beleg? = try {
        // A missing or zero-length file yields null without reading EXIF data.
        if (!datei.exists() || datei.length() == 0L) {
            null
        } else {
            Beleg(
                bytes = fotoVerkleinern(datei.readBytes(), drehung(datei)),
                name = "Kassenbon.jpg",
                mime = "image/jpeg",
            )
        }
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every path, including null and exceptions, so a camera file is read at most
        // once.
        datei.delete()
    }

    /**
     * Liest eine gewählte Datei ein: PDFs bleiben wie sie sind, alles andere wird als Foto
     * verkleinert und als JPEG geführt. Leere oder unlesbare Dateien ergeben null.
     */
    fun ausDatei(kontext: Context, uri: Uri): Beleg? = try {
        val resolver = kontext.contentResolver
        val typ = resolver.getType(uri) ?: ""
        val name = resolver.query(uri, arrayOf("_display_name"), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: "Kassenbon"
        // A missing stream becomes empty bytes, which gives null below.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        if (bytes.isEmpty()) {
            null
        } else if (typ != "application/pdf" && !name.endsWith(".pdf", ignoreCase = true)) {
            Beleg(
                bytes = fotoVerkleinern(bytes, 0),
                name = name.substringBeforeLast('.') + ".jpg",
                mime = "image/jpeg",
            )
        } else {
            Beleg(bytes = bytes, name = name, mime = "application/pdf")
        }
    } catch (_: Exception) {
        null
    }

    /** Drehung der Aufnahme laut EXIF-Ausrichtung. */
    private fun drehung(datei: File): Int = try {
        // Any read error falls back to no rotation.
        val exif = ExifInterface(datei.absolutePath)
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (_: Exception) {
        0
    }

    /** `inSampleSize` in Zweierschritten, dann exakt auf [SEITE] skalieren, bei Bedarf drehen
     *  und als JPEG ausgeben. Nicht dekodierbare Bytes kommen unverändert zurück. */
    private fun fotoVerkleinern(roh: ByteArray, drehung: Int): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(roh, 0, roh.size, bounds)
        // The bounds-only decode reports no positive size for bytes that are not a decodable
        // image. Those bytes are returned unchanged.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return roh
        var stufe = 1
        // Halves the decode size only while the result stays at least SEITE on its longest side,
        // so quality is never thrown away. Example: 6000 px gives stufe 2 (3000 ≥ 2000, but 1500 <
        // 2000), so the image decodes at 3000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (stufe * 2) >= SEITE) stufe *= 2
        val optionen = BitmapFactory.Options().apply { inSampleSize = stufe }
        var bild = BitmapFactory.decodeByteArray(roh, 0, roh.size, optionen) ?: return roh
        val groesser = maxOf(bild.width, bild.height)
        // The exact scaling follows. A 3000×2250 bitmap gets faktor 0.667 and becomes 2000×1500.
        if (groesser > SEITE) {
            val faktor = SEITE.toFloat() / groesser
            bild = Bitmap.createScaledBitmap(
                bild, (bild.width * faktor).toInt(), (bild.height * faktor).toInt(), true,
            )
        }
        // Rotating after scaling is enough because turning by 90, 180 or 270 degrees keeps the
        // longest side the same.
        if (drehung != 0) {
            val m = Matrix().apply { postRotate(drehung.toFloat()) }
            bild = Bitmap.createBitmap(bild, 0, 0, bild.width, bild.height, m, true)
        }
        return ByteArrayOutputStream().use {
            bild.compress(Bitmap.CompressFormat.JPEG, 82, it)
            it.toByteArray()
        }
    }

    /**
     * Legt den Beleg in die Wartehalde zurück und setzt den Versand an.
     */
    fun zuruecklegen(kontext: Context, pfad: String, beleg: Beleg) {
        val ordner = File(kontext.filesDir, WARTEN).apply { mkdirs() }
        val kugel = UUID.randomUUID().toString()
        // The .bin file is written before the .json file. wartend and Senden only look at .json
        // files, so a beleg is counted and sent only once its bytes already exist.
        File(ordner, "$kugel.bin").writeBytes(beleg.bytes)
        File(ordner, "$kugel.json").writeText(
            JSONObject().put("pfad", pfad).put("mime", beleg.mime).toString(),
        )
        planen(kontext)
    }

    /** Wie viele Belege noch in der Wartehalde liegen. */
    fun wartend(kontext: Context): Int =
        File(kontext.filesDir, WARTEN).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** Setzt den Versand an, ohne Doppelte zu reihen (KEEP); er läuft nur mit Netz. */
    fun planen(kontext: Context) {
        WorkManager.getInstance(kontext).enqueueUniqueWork(
            ARBEIT, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(Senden::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build(),
        )
    }

    /** Bricht den Versand ab und löscht Wartehalde und Kamera-Fotos. */
    fun vergessen(kontext: Context) {
        // The work is cancelled first, and then the files are deleted.
        WorkManager.getInstance(kontext).cancelUniqueWork(ARBEIT)
        File(kontext.filesDir, WARTEN).deleteRecursively()
        File(kontext.filesDir, KAMERA).deleteRecursively()
    }

    /** Löscht Kamera-Fotos, die laut [Loeschregel] abgelaufen sind. */
    fun alteKameraFotosWeg(kontext: Context, jetzt: Long) {
        File(kontext.filesDir, KAMERA).listFiles()?.forEach {
            if (Loeschregel.kameraDateiAbgelaufen(it.lastModified(), jetzt)) it.delete()
        }
    }

    /** Lädt die wartenden Belege hoch. Scheitert der Versand am Netz, kommt „retry",
     *  sonst „success". */
    class Senden(kontext: Context, parameter: WorkerParameters) :
        CoroutineWorker(kontext, parameter) {

        override suspend fun doWork(): Result {
            val tresor = Tresor(applicationContext)
            // Without a key the worker reports success and is not retried. Queued files stay where
            // they are until the next planen.
            val schluessel = tresor.schluessel ?: return Result.success()
            val debug = (applicationContext.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val client = Verbindung(tresor.adresse, debug)
            val ordner = File(applicationContext.filesDir, WARTEN)
            var nochnichtWeg = false

            ordner.listFiles { f -> f.name.endsWith(".json") }.orEmpty().forEach { metadatei ->
                val belegDatei = File(ordner, metadatei.nameWithoutExtension + ".bin")
                // Unlesbare Metadaten oder fehlende Bytes: verwerfen.
                val meta = runCatching { JSONObject(metadatei.readText()) }.getOrNull()
                // Entries with unreadable metadata or missing bytes are deleted. Otherwise they
                // would block every later run.
                if (meta == null || !belegDatei.exists()) {
                    metadatei.delete()
                    belegDatei.delete()
                    return@forEach
                }
                val antwort = client.hochladen(
                    pfad = meta.optString("pfad"),
                    schluessel = schluessel,
                    bytes = belegDatei.readBytes(),
                    mime = meta.optString("mime"),
                )
                when (antwort) {
                    is Verbindung.Antwort.Ok -> {
                        metadatei.delete()
                        belegDatei.delete()
                    }
                    is Verbindung.Antwort.Fehler -> {
                        // Only "kein_netz" keeps the files for another attempt. Any other error
                        // drops the beleg for good.
                        if (antwort.wort == "kein_netz") nochnichtWeg = true
                        else { // anderer Fehler: aufgeben, damit die Liste abgeht
                            metadatei.delete()
                            belegDatei.delete()
                        }
                    }
                }
            }
            // A single kept entry is enough to make WorkManager retry the whole run. Entries
            // already sent are gone by then.
            return if (nochnichtWeg) Result.retry() else Result.success()
        }
    }
}
