package de.evmenix.unterwegs.daten

import android.content.Context
import java.io.File

/**
 * Löscht am Gerät gespeicherte Daten nach der Löschregel für den jeweiligen Anlass.
 */
object Abmeldung {

    /**
     * Loeschregel alone decides what gets deleted. Each flag below acts independently of the
     * others.
     */
    fun vergessen(k: Context, anlass: Loeschregel.Anlass) {
        val umfang = Loeschregel.umfang(anlass)
        val tresor = Tresor(k)

        // entweder ganz abmelden oder nur den Tag vergessen
        if (umfang.schluessel) tresor.abmelden(umfang.eigenerCode)
        else if (umfang.tag) tresor.tagVergessen()

        if (umfang.hinweise) Hinweise.beenden(k)
        if (umfang.standort) StandortTeilen.beenden(k)
        if (umfang.belege) Belege.vergessen(k)
        if (umfang.fahrten) Fahrtpost.vergessen(k)
        // A folder that does not exist counts as deleted.
        if (umfang.unterlagen) unterlagenOrdner(k).deleteRecursively()
    }

    /**
     * Räumt veraltete Daten im Tresor und alte Kamerafotos auf und leert den
     * Unterlagen-Ordner.
     */
    fun aufraeumen(k: Context, jetzt: Long = System.currentTimeMillis()) {
        Tresor(k).aufraeumen(jetzt)
        Belege.alteKameraFotosWeg(k, jetzt)
        // Unlike the age-based steps above, this removes the whole folder whatever the age of its
        // files.
        unterlagenOrdner(k).deleteRecursively()
    }

    /** Cache-Ordner für Unterlagen. */
    fun unterlagenOrdner(k: Context): File = File(k.cacheDir, "akte")
}
