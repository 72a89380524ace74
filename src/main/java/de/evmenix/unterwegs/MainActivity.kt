/*
 * Hosts the app's Compose UI and picks the screen to show from the session's current page, showing
 * a splash first on a fresh start. The Sitzung is created in onCreate. The lifecycle callbacks
 * then pass foreground and background changes to it and to Aktualisierer. Launch intents and later
 * intents carry three things: a page to open, install responses, and evmenix-unterwegs links.
 * These are stored on the session for the UI to act on. Screenshots are blocked unless the app is
 * debuggable.
 */
package de.evmenix.unterwegs

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import de.evmenix.unterwegs.daten.Aktualisierer
import de.evmenix.unterwegs.daten.InstallAntwort
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.AbgemeldetSeite
import de.evmenix.unterwegs.ui.AnmeldenSeite
import de.evmenix.unterwegs.ui.Hauptgeruest
import de.evmenix.unterwegs.ui.ModerationSeite
import de.evmenix.unterwegs.ui.SperrFenster
import de.evmenix.unterwegs.ui.Startbild
import de.evmenix.unterwegs.ui.WartetSeite
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import de.evmenix.unterwegs.ui.theme.grund

class MainActivity : FragmentActivity() {

    /**
     * Assigned only in onCreate, so the lifecycle and intent callbacks check isInitialized before
     * touching it.
     */
    private lateinit var sitzung: Sitzung

    override fun onStart() {
        super.onStart()
        if (::sitzung.isInitialized) sitzung.vorne()
    }

    override fun onStop() {
        super.onStop()
        if (::sitzung.isInitialized) sitzung.hinten()
    }

    override fun onPause() {
        super.onPause()
        Aktualisierer.pausiert()
    }

    override fun onResume() {
        super.onResume()
        Aktualisierer.vorne = true
        // Falls man gerade aus den Android-Einstellungen zurückkommt, hat sich die Erlaubnis
        // vielleicht geändert.
        if (::sitzung.isInitialized) {
            sitzung.aktualisierer.erlaubnisNeuPruefen()
            sitzung.wiederDa++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bildschirmfotos nur in Debug-Builds erlauben.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        // A scrim color of 0 is fully transparent for both bars, so content draws behind them and
        // insets must be handled by the screens.
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        sitzung = Sitzung(applicationContext)
        // This is null when the intent has no EXTRA_SEITE string.
        sitzung.oeffnen = intent?.getStringExtra(EXTRA_SEITE)
        freischaltCodeMerken(intent)
        if (intent?.action == "de.evmenix.unterwegs.INSTALL_ANTWORT") {
            // Nur bei einem frischen Start verarbeiten, nicht nach einem Neuaufbau
            // oder beim Öffnen aus dem Verlauf.
            val frisch = savedInstanceState == null &&
                intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0
            // A non-null savedInstanceState or the history flag means the same intent is being
            // delivered again, so processing it would handle one install response twice.
            if (frisch) InstallAntwort.verarbeiten(this, intent)
        }

        setContent {
            EvmeNixTheme {
                // rememberSaveable keeps this flag across recreation, so after the Startbild
                // callback clears it, the splash does not return on rotation.
                var startbild by rememberSaveable { mutableStateOf(savedInstanceState == null) }
                Surface(modifier = Modifier.fillMaxSize(), color = grund) {
                    if (startbild) {
                        Startbild { startbild = false }
                    } else when (sitzung.seite) {
                        Sitzung.Seite.Anmelden -> AnmeldenSeite(sitzung)
                        Sitzung.Seite.Wartet -> WartetSeite(sitzung)
                        Sitzung.Seite.Drin -> {
                            Hauptgeruest(sitzung)
                            // Sperre bzw. Code-Festlegung über dem Hauptgerüst anzeigen.
                            if (sitzung.gesperrt || sitzung.codeFestlegenNoetig) {
                                // This is drawn after Hauptgeruest inside the same Surface, so it
                                // overlays the main screen.
                                SperrFenster(sitzung, this)
                            }
                        }
                        Sitzung.Seite.Abgemeldet -> AbgemeldetSeite(sitzung, gesperrt = false)
                        Sitzung.Seite.Gesperrt -> AbgemeldetSeite(sitzung, gesperrt = true)
                        // This branch adds safeDrawingPadding so the moderation screen stays clear
                        // of the transparent system bars.
                        Sitzung.Seite.Moderation -> Box(
                            Modifier
                                .safeDrawingPadding(),
                        ) { ModerationSeite(sitzung) }
                    }
                }
            }
        }
    }

    companion object {
        const val EXTRA_SEITE = "seite"
        const val SEITE_WO_IST_WER = "wo_ist_wer"
        const val SEITE_ABWESENHEIT = "abwesenheit"
        const val SEITE_KLIENTEN = "klienten"
        const val SEITE_JUGENDAMT = "jugendamt"
        const val SEITE_GEBURTSTAG = "geburtstag"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Install responses are processed here without the freshness check, because a new intent
        // is not a replay; the return skips page and link handling for them.
        if (!::sitzung.isInitialized) return
        if (intent.action == "de.evmenix.unterwegs.INSTALL_ANTWORT") {
            InstallAntwort.verarbeiten(this, intent)
            return
        }
        // Any pending page is overwritten, and it is set to null when the new intent carries none.
        sitzung.oeffnen = intent.getStringExtra(EXTRA_SEITE)
        freischaltCodeMerken(intent)
    }

    /**
     * Wertet evmenix-unterwegs://-Links aus: Freischalt-Code, Moderator-Link, QR-Code und Adresse.
     */
    private fun freischaltCodeMerken(intent: Intent?) {
        val roh = intent?.data ?: return
        if (roh.scheme != "evmenix-unterwegs") return
        if (roh.host == "freischalten") {
            roh.lastPathSegment?.takeIf { it.isNotBlank() }?.let { sitzung.freischaltCode = it }
        }
        // Moderator-Link und QR-Code nur während der Anmeldung übernehmen.
        if (roh.host == "moderation" && sitzung.seite == Sitzung.Seite.Anmelden) {
            sitzung.moderatorLink = roh.toString()
        }
        if (roh.host == "qr" && sitzung.seite == Sitzung.Seite.Anmelden) {
            // getQueryParameter throws on non-hierarchical URIs, and runCatching turns that into
            // null.
            sitzung.qrAusLink(roh.lastPathSegment, runCatching { roh.getQueryParameter("adresse") }.getOrNull())
        }
        // Both hosts forward adresse regardless of the current page, and the value may be null.
        if (roh.host == "freischalten" || roh.host == "anmelden") {
            sitzung.adresseAusLink(runCatching { roh.getQueryParameter("adresse") }.getOrNull())
        }
    }
}
