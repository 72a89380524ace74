package de.evmenix.unterwegs.daten

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import de.evmenix.unterwegs.R
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hält die App aktuell: fragt den Server nach einer neueren Fassung (GET `version`), lädt das
 * Paket (GET `version/paket`, mit Range fortsetzbar), prüft dessen Signatur und installiert es
 * über den [PackageInstaller]. Die Antwort des Installers kommt über [InstallAntwort].
 */
class Aktualisierer private constructor(private val kontext: Context) {

    /** Wo die Aktualisierung gerade steht. */
    sealed interface Zustand {
        data object Keiner : Zustand
        data object Prueft : Zustand
        data class Laedt(val geladen: Long, val gesamt: Long) : Zustand
        data object Bereit : Zustand
        data object BrauchtErlaubnis : Zustand
        data object Installiert : Zustand
        /** [wort]: netz, nicht_da, server, platz, unvollstaendig, unterbrochen, signatur, abgebrochen. */
        data class Fehler(val wort: String, val geladen: Long = 0, val gesamt: Long = 0) : Zustand
    }

    private val versuch = kontext.getSharedPreferences(VERSUCH, Context.MODE_PRIVATE)
    private val dauer = kontext.getSharedPreferences(DAUER, Context.MODE_PRIVATE)

    /** Versionscode dieser Fassung. */
    val meineVersion: Long = runCatching {
        PackageInfoCompat.getLongVersionCode(kontext.packageManager.getPackageInfo(kontext.packageName, 0))
    }.getOrDefault(0L)

    /** Ob dies der erste Start nach einer neuen Fassung ist. */
    val geradeInstalliert: Boolean = dauer.getLong("lauf_version", 0L).let { it != 0L && it != meineVersion }
        .also { dauer.edit().putLong("lauf_version", meineVersion).apply() }

    /** Ob seit dem Start schon einmal geprüft wurde. */
    var startGeprueft = false
        private set
    var zustand by mutableStateOf<Zustand>(Zustand.Keiner)
        private set
    /** Die Rückfrage des Systems zur Installation wartet auf den Nutzer. */
    var bestaetigungOffen by mutableStateOf(false)
        private set
    /** Größe des angebotenen Pakets in Bytes. */
    var groesse = 0L
        private set
    /** Der Server hat die laufende Fassung zurückgezogen: die angebotene soll gleich hinein. */
    var zurueckgesetzt = false
        private set

    private var ziel = 0L
    private var zuletzt: Pair<Verbindung, String?>? = null
    private val verworfen = mutableSetOf<Int>()
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val paket get() = File(kontext.filesDir, "aktualisierung.apk")
    private val teil get() = File(kontext.filesDir, "aktualisierung.teil")

    /** Prüft und lädt im Hintergrund; [fertig] läuft danach auf dem Hauptthread. */
    fun pruefenStarten(verbindung: Verbindung, schluessel: String?, fertig: () -> Unit): Job? {
        val z = zustand
        if (z is Zustand.Prueft || z is Zustand.Laedt || z is Zustand.Installiert) return null
        startGeprueft = true
        zuletzt = verbindung to schluessel
        return bereich.launch {
            pruefen(verbindung, schluessel)
            fertig()
        }
    }

    private suspend fun pruefen(v: Verbindung, schluessel: String?) {
        zustand = Zustand.Prueft
        // Ein gemerkter Fehler des letzten Versuchs geht mit der Frage an den Server.
        val fehler = versuch.getString("fehler", null)
        val pfad = if (fehler == null) "version" else "version?fehler=" + URLEncoder.encode(fehler, "UTF-8")
        val a = v.get(pfad, schluessel)
        if (a is Verbindung.Antwort.Fehler) {
            zustand = Zustand.Fehler(if (a.wort == "kein_netz" || a.wort == "adresse") "netz" else "server")
            return
        }
        val json = (a as Verbindung.Antwort.Ok).json
        if (fehler != null) versuch.edit().remove("fehler").apply()
        val version = json.optLong("version")
        if (version <= meineVersion) {
            paket.delete(); teil.delete()
            zustand = Zustand.Keiner
            return
        }
        ziel = version
        groesse = json.optLong("groesse")
        zurueckgesetzt = json.optBoolean("zurueckgesetzt")
        json.optJSONArray("neu")?.let { Neuerungen.merken(kontext, version, json.optString("name"), it) }
        // Ein schon geladenes Paket derselben Fassung wird nicht noch einmal geholt.
        if (paket.isFile && versuch.getLong("paket_version", 0L) == version) {
            zustand = bereitOderErlaubnis()
            return
        }
        paket.delete()
        if (versuch.getLong("teil_version", 0L) != version) teil.delete()
        if (kontext.filesDir.usableSpace < groesse - teil.length()) {
            zustand = Zustand.Fehler("platz", teil.length(), groesse)
            return
        }
        versuch.edit().putLong("teil_version", version).apply()
        val code = v.laden("version/paket", schluessel ?: "", teil) { geladen, gesamt ->
            zustand = Zustand.Laedt(geladen, gesamt)
        }
        zustand = when (code) {
            200 -> fertigGeladen()
            Verbindung.LADEN_UNTERBROCHEN -> Zustand.Fehler("unterbrochen", teil.length(), groesse)
            Verbindung.LADEN_KEIN_NETZ -> Zustand.Fehler("netz")
            Verbindung.LADEN_SCHREIBEN -> Zustand.Fehler("platz", teil.length(), groesse)
            404 -> Zustand.Fehler("nicht_da")
            else -> Zustand.Fehler("server")
        }
    }

    /** Prüft Länge und Signatur des geladenen Pakets. */
    private fun fertigGeladen(): Zustand {
        if (groesse > 0 && teil.length() != groesse) {
            teil.delete()
            return Zustand.Fehler("unvollstaendig")
        }
        if (!gleicheSignatur(teil)) {
            fehlerMerken(kontext, "signatur $ziel")
            teil.delete()
            return Zustand.Fehler("signatur")
        }
        teil.renameTo(paket)
        versuch.edit().putLong("paket_version", ziel).remove("teil_version").apply()
        return bereitOderErlaubnis()
    }

    @Suppress("DEPRECATION")
    private fun gleicheSignatur(datei: File): Boolean {
        val pm = kontext.packageManager
        val flag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val neu = pm.getPackageArchiveInfo(datei.path, flag) ?: return false
        if (neu.packageName != kontext.packageName) return false
        val ich = pm.getPackageInfo(kontext.packageName, flag)
        return if (Build.VERSION.SDK_INT >= 28) {
            val a = neu.signingInfo?.apkContentsSigners ?: return false
            val b = ich.signingInfo?.apkContentsSigners ?: return false
            a.toSet() == b.toSet()
        } else {
            (neu.signatures ?: return false).toSet() == (ich.signatures ?: return false).toSet()
        }
    }

    private fun bereitOderErlaubnis(): Zustand =
        if (kontext.packageManager.canRequestPackageInstalls()) Zustand.Bereit else Zustand.BrauchtErlaubnis

    /** Ob ohne Rückfrage installiert werden kann: ab Android 12, solange keine verlangt wurde. */
    fun stillMoeglich(): Boolean =
        Build.VERSION.SDK_INT >= 31 && !dauer.getBoolean("mit_rueckfrage", false)

    /** Übergibt das geladene Paket dem Installer. */
    fun installieren() {
        if (!paket.isFile) {
            zustand = Zustand.Fehler("abgebrochen")
            return
        }
        if (!kontext.packageManager.canRequestPackageInstalls()) {
            zustand = Zustand.BrauchtErlaubnis
            return
        }
        val still = stillMoeglich()
        val installer = kontext.packageManager.packageInstaller
        // Ein älterer, nie beendeter Versuch wird verworfen; seine Antworten zählen nicht mehr.
        versuch.getInt("versuch_sitzung", 0).takeIf { it > 0 }?.let { alt ->
            verworfen += alt
            runCatching { installer.abandonSession(alt) }
        }
        try {
            val parameter = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            parameter.setAppPackageName(kontext.packageName)
            if (still && Build.VERSION.SDK_INT >= 31) {
                parameter.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val id = installer.createSession(parameter)
            try {
                installer.openSession(id).use { sitzung ->
                    paket.inputStream().use { ein ->
                        sitzung.openWrite("paket", 0, paket.length()).use { aus ->
                            ein.copyTo(aus)
                            sitzung.fsync(aus)
                        }
                    }
                    versuch.edit().putInt("versuch_sitzung", id).putLong("versuch_ziel", ziel).apply()
                    // Nach einem Erfolg in den nächsten zehn Minuten öffnet Neustart die App wieder.
                    dauer.edit().putLong("neustart_bis", System.currentTimeMillis() + 600_000).apply()
                    val antwort = PendingIntent.getBroadcast(
                        kontext, id,
                        Intent(kontext, InstallEmpfaenger::class.java).setAction(ANTWORT).putExtra("still", still),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
                    )
                    sitzung.commit(antwort.intentSender)
                }
            } catch (e: Exception) {
                runCatching { installer.abandonSession(id) }
                throw e
            }
            zustand = Zustand.Installiert
        } catch (e: Exception) {
            fehlerMerken(kontext, "installieren ${e.javaClass.simpleName}: ${e.message}")
            zustand = Zustand.Fehler("abgebrochen")
        }
    }

    /** Nach einem Fehler: ein abgebrochenes Paket neu installieren, sonst neu prüfen und laden. */
    fun nochEinmal() {
        if (zustand == Zustand.Fehler("abgebrochen") && paket.isFile) {
            installieren()
            return
        }
        zuletzt?.let { (v, s) -> pruefenStarten(v, s) {} }
    }

    /** Nach der Rückkehr aus den Einstellungen: darf die App jetzt installieren? */
    fun erlaubnisNeuPruefen() {
        if (zustand is Zustand.BrauchtErlaubnis && kontext.packageManager.canRequestPackageInstalls()) {
            zustand = Zustand.Bereit
        }
    }

    /** Gehört die Installer-Sitzung zu einem verworfenen Versuch? */
    fun istVerworfen(sitzung: Int): Boolean = sitzung in verworfen

    /** Das Endergebnis des Installers. */
    fun ergebnis(status: Int) {
        bestaetigungOffen = false
        zustand = when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                paket.delete()
                Zustand.Installiert
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> Zustand.Fehler("platz")
            PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                Zustand.Fehler("signatur")
            else -> Zustand.Fehler("abgebrochen")
        }
    }

    /**
     * Die Rückfrage des Systems: vorne gleich zeigen, sonst als Benachrichtigung, die sie öffnet.
     */
    fun bestaetigungZeigen(kontext: Context, bestaetigung: Intent) {
        bestaetigungOffen = true
        if (vorne && runCatching { kontext.startActivity(bestaetigung) }.isSuccess) return
        val nm = kontext.getSystemService(NotificationManager::class.java)
        val kanal = NotificationChannel(KANAL, kontext.getString(R.string.nv_kanal), NotificationManager.IMPORTANCE_HIGH)
        kanal.description = kontext.getString(R.string.nv_kanal_text)
        nm?.createNotificationChannel(kanal)
        val oeffnen = PendingIntent.getActivity(
            kontext, NR_BESTAETIGUNG, bestaetigung,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val hinweis = NotificationCompat.Builder(kontext, KANAL)
            .setSmallIcon(R.drawable.ic_hinweis)
            .setContentTitle(kontext.getString(R.string.nv_hinweis_titel))
            .setContentText(kontext.getString(R.string.nv_hinweis_text))
            .setContentIntent(oeffnen)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(kontext).notify(NR_BESTAETIGUNG, hinweis) }
    }

    companion object {
        internal const val VERSUCH = "evmenix_update"
        internal const val DAUER = "evmenix_update_dauer"
        internal const val KANAL = "evmenix-aktualisierung"
        /** Die Aktion der Status-Antwort des Installers an [InstallEmpfaenger]. */
        const val ANTWORT = "de.evmenix.unterwegs.INSTALL_ANTWORT"
        private const val NR_BESTAETIGUNG = 50

        /** Der Aktualisierer dieses Prozesses, sobald ihn jemand geholt hat. */
        @Volatile
        var aktiv: Aktualisierer? = null
            private set

        /** Ob die App gerade im Vordergrund ist. */
        @Volatile
        var vorne = false

        fun holen(kontext: Context): Aktualisierer = synchronized(this) {
            val app = kontext.applicationContext
            aktiv?.takeIf { it.kontext === app } ?: Aktualisierer(app).also { aktiv = it }
        }

        fun pausiert() {
            vorne = false
        }

        /** Merkt einen Fehler; er geht mit der nächsten Prüfung an den Server. */
        fun fehlerMerken(kontext: Context, text: String) {
            Log.w("Aktualisierer", text)
            kontext.getSharedPreferences(VERSUCH, Context.MODE_PRIVATE).edit()
                .putString("fehler", text.take(300)).apply()
        }
    }
}
