package de.evmenix.unterwegs.daten

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale
import org.json.JSONObject

// This file shows part of the class Sitzung: the device name helper, the result types
// for bon and trip states, the QR registration value and the page enum.
class Sitzung(private val kontext: Context) {

    // Der vom Nutzer vergebene Geraetename (hoechstens 100 Zeichen), sonst Hersteller und Modell.
    private fun handyName(): String {
        // A failed read counts as no name, as does a blank one, so both fall back to manufacturer
        // and model.
        val name = runCatching { Settings.Global.getString(kontext.contentResolver, "device_name") }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (name != null) return name.take(100)
        // Locale.ROOT keeps capitalization independent of the device language.
        val hersteller = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val modell = Build.MODEL
        // Skips the manufacturer when the model already begins with it, case ignored: "Samsung"
        // with model "samsung X1" gives "samsung X1", not "Samsung samsung X1".
        return if (!modell.startsWith(hersteller, ignoreCase = true)) "$hersteller $modell" else modell
    }

    sealed interface BonStand {
        data object Wartet : BonStand
        data class Fehler(val wort: String) : BonStand
        data class Da(val meldung: String, val familien: List<HgFamilie>?) : BonStand
        data class Abgelehnt(val meldung: String) : BonStand
    }

    sealed interface FahrtTat {
        data object AufDemHandy : FahrtTat
        data class Fehler(val wort: String) : FahrtTat
        data class Da(val json: JSONObject, val quittungen: Int, val quittungWartet: Boolean) : FahrtTat
        data class Abgelehnt(val json: JSONObject) : FahrtTat
    }

    data class QrAnmeldung(val adresse: String, val code: String)

    enum class Seite {
        Anmelden,
        Wartet,
        Drin,
        Abgemeldet,
        Gesperrt,
        Moderation,
    }

}
