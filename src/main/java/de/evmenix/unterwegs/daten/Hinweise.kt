/*
 * Checks a server for news and turns it into Android notifications. Two triggers run the check: a
 * periodic WorkManager job every 15 minutes that needs a network connection, and, where the device
 * allows it, a chain of exact alarms that plans each next alarm with naechsterLauf. Each
 * successful fetch goes to vergleichen. It compares the number lists in the reply with the sets
 * stored in the private preferences file ABLAGE, shows a notification for each kind of item that
 * is new, and then overwrites the stored sets. planen starts the job and the alarm, and beenden
 * stops both, clears all stored state and removes the shown notifications.
 */
package de.evmenix.unterwegs.daten

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.evmenix.unterwegs.MainActivity
import de.evmenix.unterwegs.R
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Der unsichtbare Teil: fragt regelmäßig beim Server nach, ob es etwas
 * Neues gibt (Vertretungen, offene Aufgaben, Team-Pinnwand, Anträge,
 * Klientenmeldungen …), und meldet es als Benachrichtigung.
 *
 * Neben dem WorkManager-Job (alle 15 Minuten bei Netz) stellt ein
 * exakter Wecker die nächste Prüfung, sofern das Gerät exakte Wecker
 * erlaubt (siehe [weckerPlanen]).
 */
object Hinweise {

    /**
     * Registers three channels: the default one, one for team messages and one for client
     * messages, both of the last two with high importance. Calling createNotificationChannel again
     * with an existing id does not create a duplicate, so planen and neuStarten can call this on
     * every run.
     */
    private fun kanalAnlegen(kontext: Context) {
        val nm = kontext.getSystemService(NotificationManager::class.java)
        val kanal = NotificationChannel(KANAL, kontext.getString(R.string.hinweis_kanal),
            NotificationManager.IMPORTANCE_DEFAULT)
        kanal.description = kontext.getString(R.string.hinweis_kanal_text)
        nm.createNotificationChannel(kanal)

        // Nachrichten vom Team: hohe Wichtigkeit
        val nachrichten = NotificationChannel(KANAL_NACHRICHTEN,
            kontext.getString(R.string.hinweis_kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH)
        nachrichten.description = kontext.getString(R.string.hinweis_kanal_nachrichten_text)
        nm.createNotificationChannel(nachrichten)

        // Meldungen von Klienten: hohe Wichtigkeit
        val klienten = NotificationChannel(KANAL_KLIENTEN,
            kontext.getString(R.string.hinweis_kanal_klienten), NotificationManager.IMPORTANCE_HIGH)
        klienten.description = kontext.getString(R.string.hinweis_kanal_klienten_text)
        nm.createNotificationChannel(klienten)
    }

    /**
     * Returns true when the app is exempt from battery optimizations, and also when no
     * PowerManager is available.
     */
    fun akkuFrei(k: Context): Boolean {
        val pm = k.getSystemService(android.os.PowerManager::class.java)
        return pm == null || pm.isIgnoringBatteryOptimizations(k.packageName)
    }

    /**
     * Converts a local time to epoch milliseconds using the device's current time zone, as
     * AlarmManager.RTC_WAKEUP expects.
     */
    private fun millis(zeit: LocalDateTime) =
        zeit.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Die nächste Prüfung: 10 Minuten später, falls das noch in der Arbeitszeit
     * liegt – sonst am nächsten Werktag um 08 Uhr.
     */
    fun naechsterLauf(jetzt: LocalDateTime = LocalDateTime.now()): LocalDateTime {
        // Example: Friday 19:49 gives 19:59, which is still within working hours, so that time is
        // returned.
        val inZehn = jetzt.plusMinutes(10)
        if (inDerArbeitszeit(inZehn)) return inZehn
        // Before 08:00 the same day is still usable. From 08:00 on the search starts tomorrow.
        // Example: Friday 19:55 gives 20:05, which is outside working hours. The search starts on
        // Saturday, skips to Monday and returns Monday 08:00. Monday 07:00 gives 07:10, which is
        // also outside, so Monday 08:00 is returned.
        var tag = if (jetzt.hour < 8) jetzt.toLocalDate() else jetzt.toLocalDate().plusDays(1)
        while (tag.dayOfWeek == DayOfWeek.SATURDAY || tag.dayOfWeek == DayOfWeek.SUNDAY) {
            tag = tag.plusDays(1)
        }
        return tag.atTime(8, 0)
    }

    /**
     * Before Android 12 exact alarms need no special permission. From then on, AlarmManager must
     * report that this app may schedule them.
     */
    private fun weckerMoeglich(k: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            k.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Builds the alarm's broadcast PendingIntent. Request code NR_WECKER and action ACTION_WECKER
     * must be the same in every call so that the check, the scheduling and the cancellation all
     * refer to the same intent.
     */
    private fun weckerAbsicht(k: Context, nurPruefen: Boolean = false): PendingIntent? {
        var flags = PendingIntent.FLAG_IMMUTABLE
        // With FLAG_NO_CREATE the call returns null instead of creating an intent when no alarm
        // intent exists yet. This is how weckerPlanen and weckerAus detect whether an alarm is
        // still pending.
        flags = flags or if (nurPruefen) PendingIntent.FLAG_NO_CREATE else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(k, NR_WECKER,
            Intent(k, HinweiseEmpfaenger::class.java).setAction(ACTION_WECKER),
            flags)
    }

    /**
     * Stellt den Wecker für die nächste Prüfung – mit `neu` in jedem Fall,
     * sonst nur, wenn der alte abgelaufen, zu spät gestellt oder nicht mehr da ist.
     */
    private fun weckerPlanen(k: Context, neu: Boolean = false) {
        // Without exact-alarm permission the alarm is not set at all, and only the periodic job
        // remains.
        if (!weckerMoeglich(k)) return
        val ablage = k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE)
        // "wecker_um" holds the time the stored alarm was set for, or 0 if none is stored.
        val gestellt = ablage.getLong("wecker_um", 0)
        val neuGewuenscht = millis(naechsterLauf())
        // The alarm is set again in four cases: neu is set; the stored time is more than a minute
        // in the past, which includes 0; the stored time is later than the time now wanted, for
        // example Monday 08:00 is stored while the next check is due in 10 minutes; or the
        // PendingIntent no longer exists.
        if (neu || gestellt <= System.currentTimeMillis() - 60_000 || gestellt > neuGewuenscht ||
            weckerAbsicht(k, nurPruefen = true) == null) {
            val absicht = weckerAbsicht(k) ?: return
            try {
                k.getSystemService(AlarmManager::class.java)
                    .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, neuGewuenscht, absicht)
                // The time is stored only after setExactAndAllowWhileIdle succeeded, so a failed
                // attempt leaves the old value in place.
                ablage.edit().putLong("wecker_um", neuGewuenscht).apply()
            } catch (e: SecurityException) {
                // Sonderrecht weg – die Glocke bleibt bei WorkManager
            }
        }
    }

    /**
     * Cancels the pending alarm, if there is one, both in AlarmManager and as a PendingIntent. It
     * then forgets the stored time, so the next weckerPlanen sets a new alarm.
     */
    private fun weckerAus(k: Context) {
        weckerAbsicht(k, nurPruefen = true)?.let {
            k.getSystemService(AlarmManager::class.java).cancel(it)
            it.cancel()
        }
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().remove("wecker_um").apply()
    }

    /** Nach dem Geräte-Neustart (Wecker gehen dabei verloren). */
    fun neuStarten(k: Context) {
        // Without a key from Tresor nothing is set up again after a reboot.
        if (Tresor(k).schluessel == null) return
        kanalAnlegen(k)
        weckerPlanen(k, neu = true)
    }

    /** Der Wecker hat geklingelt: neue Runde planen, in der Arbeitszeit sofort nachsehen. */
    internal suspend fun weckerKlingelt(k: Context) {
        // Removes the stored time before the key check, so that after a logout no outdated alarm
        // time remains.
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().remove("wecker_um").apply()
        if (Tresor(k).schluessel == null) return
        // The next alarm is planned before the check. Each ring plans its successor, and this
        // keeps the chain going even when abfragen fails.
        weckerPlanen(k, neu = true)
        if (inDerArbeitszeit()) abfragen(k)
    }

    /**
     * Order: first the channels, then the periodic job, the alarm and an immediate one-off check.
     * Both jobs need a network connection.
     */
    fun planen(kontext: Context) {
        kanalAnlegen(kontext)
        val job = PeriodicWorkRequest.Builder(Abfrage::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        val wm = WorkManager.getInstance(kontext)
        // KEEP leaves an already scheduled periodic job and its rhythm unchanged when planen is
        // called again.
        wm.enqueueUniquePeriodicWork(ARBEIT, ExistingPeriodicWorkPolicy.KEEP, job)
        weckerPlanen(kontext)
        // Einmal gleich jetzt nachsehen, nicht erst in einer Viertelstunde
        wm.enqueueUniqueWork("$ARBEIT-jetzt",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(Abfrage::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
    }

    fun beenden(kontext: Context) {
        // Cancels the periodic job and the alarm before the state is cleared.
        WorkManager.getInstance(kontext).cancelUniqueWork(ARBEIT)
        weckerAus(kontext)
        // Alle Merker vergessen – die nächste Anmeldung startet wieder ganz frisch
        kontext.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().clear().apply()
        NotificationManagerCompat.from(kontext).cancelAll()
    }

    /**
     * Before Android 13 there is no runtime permission for posting notifications. From then on,
     * POST_NOTIFICATIONS must have been granted.
     */
    fun erlaubt(kontext: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(kontext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Arbeitszeit: Montag bis Freitag, 08:00 bis vor 20:00. */
    fun inDerArbeitszeit(jetzt: LocalDateTime = LocalDateTime.now()): Boolean {
        if (jetzt.dayOfWeek == DayOfWeek.SATURDAY || jetzt.dayOfWeek == DayOfWeek.SUNDAY) return false
        // "8 until 20" covers hours 8 to 19: 19:59 is within working hours, 20:00 is not.
        return jetzt.hour in 8 until 20
    }

    /**
     * WorkManager worker for both the periodic and the one-off job. It runs a single check and
     * always reports success, even when abfragen ended early without a key, so WorkManager does
     * not schedule a retry.
     */
    class Abfrage(kontext: Context, parameter: WorkerParameters) :
        CoroutineWorker(kontext, parameter) {
        override suspend fun doWork(): Result {
            abfragen(applicationContext)
            return Result.success()
        }
    }

    private suspend fun abfragen(k: Context) {
        val tresor = Tresor(k)
        // Without a stored key nothing is fetched.
        val schluessel = tresor.schluessel ?: return  // abgemeldet – nichts abfragen
        // Passes whether the app was built as debuggable to Verbindung.
        val debug = k.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        val verbindung = Verbindung(tresor.adresse, debug)
        when (val antwort = verbindung.get("hinweise", schluessel)) {
            // Vom Server abgemeldet: alles Gespeicherte vergessen
            is Verbindung.Antwort.Fehler -> if (antwort.wort == "abgemeldet") {
                Abmeldung.vergessen(k, Loeschregel.Anlass.VomServerAbgemeldet)
            }
            is Verbindung.Antwort.Ok -> {
                // Der Stempel fürs "zuletzt nachgesehen" in den Geräte-Daten
                k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE)
                    .edit().putLong("zuletzt", System.currentTimeMillis()).apply()
                // "zuletzt" is written before the comparison, so it counts any successful server
                // reply, even when nothing new is shown.
                vergleichen(k, antwort.json)
            }
        }
    }

    /** Wann die App zuletzt erfolgreich beim Server nachgesehen hat (0 = noch nie). */
    fun zuletztNachgesehen(k: Context): Long =
        k.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).getLong("zuletzt", 0)

    /**
     * Meldet, wenn seit dem letzten Mal etwas Neues da ist.
     * Die Listen kommen als JSON-Zahlen. Beim allerersten Lauf wird nur gemerkt.
     * Gemeldet wird nur innerhalb der Arbeitszeit;
     * die Team-Meldung läuft über den Nachrichten-Kanal.
     */
    fun vergleichen(kontext: Context, json: JSONObject,
        jetzt: LocalDateTime = LocalDateTime.now()) {
        val ablage = kontext.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE)
        // Every list is converted to a set of strings by zahlen, because SharedPreferences can
        // only store string sets. A missing key gives an empty set.
        val vertretung = zahlen(json.optJSONArray("vertretung"))
        val aufgaben = zahlen(json.optJSONArray("aufgaben"))
        // "team" is a single number, not a list. optInt gives 0 if it is missing.
        val team = json.optInt("team")
        val jugendamt = zahlen(json.optJSONArray("jugendamt"))

        // Anträge: genehmigt, abgelehnt, zurückgegeben
        val antraegeGen = zahlen(json.optJSONArray("antraege_genehmigt"))
        val antraegeAbg = zahlen(json.optJSONArray("antraege_abgelehnt"))
        val antraegeZur = zahlen(json.optJSONArray("antraege_zurueck"))

        // Von den Klienten: Nachrichten, Absagen und Absagen für heute
        val klientenDa = zahlen(json.optJSONArray("klienten_nachrichten"))
        val klientenWeg = zahlen(json.optJSONArray("klienten_absagen"))
        val klientenHeute = zahlen(json.optJSONArray("klienten_absagen_heute"))
        // Begleitungen (zu zweit / allein) und Glückwünsche
        val mePaar = zahlen(json.optJSONArray("me_begleiten"))
        val meAllein = zahlen(json.optJSONArray("me_begleiten_allein"))
        val glueckwuensche = zahlen(json.optJSONArray("glueckwuensche"))

        // On the first run everything is stored, and merken sets "gemerkt". Items already present
        // on the server are therefore never reported as new.
        if (!ablage.getBoolean("gemerkt", false)) {
            // Erster Lauf: nur merken, nichts melden
            ablage.edit()
                .putStringSet("me_paar", mePaar).putStringSet("me_allein", meAllein).apply()
            merken(ablage, vertretung, aufgaben, team, jugendamt)
            antraegeMerken(ablage, antraegeGen, antraegeAbg, antraegeZur)
            klientenMerken(ablage, klientenDa, klientenWeg)
            ablage.edit().putStringSet("glueckwuensche", glueckwuensche).apply()
            return
        }
        // Außerhalb der Arbeitszeit wird weder gemeldet noch gemerkt – was
        // dazukommt, meldet sich beim nächsten Lauf in der Arbeitszeit
        if (!inDerArbeitszeit(jetzt)) return

        val altV = ablage.getStringSet("vertretung", emptySet()) ?: emptySet()
        val altA = ablage.getStringSet("aufgaben", emptySet()) ?: emptySet()
        val altT = ablage.getInt("team", 0)

        // Only additions count. Example: stored {"3","5"}, current {"5","9"} gives 1, and the
        // removed "3" does not matter.
        val neueV = vertretung.count { it !in altV }
        val neueA = aufgaben.count { it !in altA }
        // Erste Merkrunde dieses Hinweis-Typs: Listen vergleichen erst ab der
        // nächsten Runde, sonst würden alte Termine wie Neuigkeiten wirken
        val altJ = if (ablage.contains("jugendamt"))
            // If "jugendamt" has never been stored, the current list is used as the old one, so
            // neueJ becomes 0 and that list is only stored this time.
            ablage.getStringSet("jugendamt", emptySet()) ?: emptySet() else jugendamt
        val neueJ = jugendamt.count { it !in altJ }
        if (neueV > 0)
            zeigen(kontext, 1, R.string.hinweis_vertretung_titel, R.string.hinweis_vertretung_text)
        if (neueA > 0)
            zeigen(kontext, 2, R.string.hinweis_aufgabe_titel, R.string.hinweis_aufgabe_text)
        // A notification appears only when the count rises. Example: stored 1, now 3 gives a title
        // with 3. If the count falls, the lower value is stored, and a later rise is reported
        // again.
        if (team > altT)
            zeigen(kontext, 3, R.string.hinweis_team_titel, R.string.hinweis_team_text,
                titelText = if (team > 1) kontext.getString(R.string.hinweis_team_titel_mehr, team) else null,
                kanal = KANAL_NACHRICHTEN, nurEinmal = true, stehenBleiben = true)
        // Example: 2 new entries give the title with the count 2. A single new entry gives the
        // plain title resource.
        if (neueJ > 0)
            zeigen(kontext, 4, R.string.hinweis_jugendamt_titel, R.string.hinweis_jugendamt_text,
                seite = "jugendamt",
                titelText = if (neueJ > 1) kontext.getString(R.string.hinweis_jugendamt_titel_mehr, neueJ) else null)

        // Anträge: gemeldet wird, was seit dem letzten Mal dazugekommen ist.
        // Solange noch keine Antragslisten gemerkt sind, wird nur gemerkt
        if (ablage.contains("antraege_g")) {
            val altGen = ablage.getStringSet("antraege_g", emptySet()) ?: emptySet()
            val altAbg = ablage.getStringSet("antraege_a", emptySet()) ?: emptySet()
            val altZur = ablage.getStringSet("antraege_z", emptySet()) ?: emptySet()
            val neueG = antraegeGen.count { it !in altGen }
            val neueA = antraegeAbg.count { it !in altAbg }
            val neueZ = antraegeZur.count { it !in altZur }
            val alle = neueG + neueA + neueZ
            // All four cases share id 5. Example: one approved and one rejected give alle = 2 and
            // one combined notification with 2. If alle is exactly 1, exactly one of the three
            // single branches applies, and 0 shows nothing.
            when {
                alle > 1 -> zeigen(kontext, 5, R.string.hinweis_antrag_mehr_titel,
                    R.string.hinweis_antrag_mehr_text, seite = "abwesenheit",
                    titelText = kontext.getString(R.string.hinweis_antrag_mehr_titel, alle))
                neueG == 1 -> zeigen(kontext, 5, R.string.hinweis_antrag_genehmigt_titel,
                    R.string.hinweis_antrag_genehmigt_text, seite = "abwesenheit")
                neueA == 1 -> zeigen(kontext, 5, R.string.hinweis_antrag_abgelehnt_titel,
                    R.string.hinweis_antrag_abgelehnt_text, seite = "abwesenheit")
                neueZ == 1 -> zeigen(kontext, 5, R.string.hinweis_antrag_zurueck_titel,
                    R.string.hinweis_antrag_zurueck_text, seite = "abwesenheit")
            }
        }
        // Called before klientenMerken at the end, so it still compares against the previous
        // state.
        klientenMelden(kontext, ablage, klientenDa, klientenWeg, klientenHeute)

        // Glückwünsche: nur die NEUEN sind eine Meldung wert
        if (ablage.contains("glueckwuensche")) {
            val altG = ablage.getStringSet("glueckwuensche", emptySet()) ?: emptySet()
            // The title counts the whole current list, not only the new entries. Example: 1 new
            // among 3 gives the title with 3.
            if (glueckwuensche.any { it !in altG })
                zeigen(kontext, NR_GLUECKWUNSCH, R.string.hinweis_glueckwunsch_titel,
                    R.string.hinweis_glueckwunsch_text, seite = "geburtstag",
                    titelText = if (glueckwuensche.size > 1)
                        kontext.getString(R.string.hinweis_glueckwunsch_titel_mehr, glueckwuensche.size)
                    else null)
        }
        // The current birthday list is stored on every run within working hours, whether or not a
        // notification was shown.
        ablage.edit().putStringSet("glueckwuensche", glueckwuensche).apply()

        // Begleitungen: gemeldet wird nur, was seit dem letzten Mal neu
        // dazugekommen ist – eine neue Begleitung zu zweit geht vor einer
        // neuen allein
        if (ablage.contains("me_paar")) {
            val altPaar = ablage.getStringSet("me_paar", emptySet()) ?: emptySet()
            val neuPaar = mePaar.any { it !in altPaar }
            val altAllein = ablage.getStringSet("me_allein", emptySet()) ?: emptySet()
            val neuAllein = meAllein.any { it !in altAllein }
            when {
                // Both kinds use id NR_ME, so a new paired item takes precedence and one
                // notification covers the case where both are new.
                neuPaar -> zeigen(kontext, NR_ME, R.string.hinweis_me_titel, R.string.hinweis_me_text, lang = true)
                neuAllein -> zeigen(kontext, NR_ME, R.string.hinweis_me_allein_titel,
                    R.string.hinweis_me_allein_text, lang = true)
            }
        }
        // Finally every stored set is overwritten with the current state, which makes it the
        // reference for the next run.
        ablage.edit()
            .putStringSet("me_paar", mePaar).putStringSet("me_allein", meAllein).apply()
        merken(ablage, vertretung, aufgaben, team, jugendamt)
        antraegeMerken(ablage, antraegeGen, antraegeAbg, antraegeZur)
        klientenMerken(ablage, klientenDa, klientenWeg)
    }

    /** Von den Klienten: neue Nachrichten/Absagen als Meldung. */
    private fun klientenMelden(
        kontext: Context, ablage: android.content.SharedPreferences,
        nachrichten: Set<String>, absagen: Set<String>, heute: Set<String>,
    ) {
        // If both current lists are empty, nothing is shown. klientenMerken in vergleichen still
        // stores the empty sets.
        if (nachrichten.isEmpty() && absagen.isEmpty()) return
        val altN = ablage.getStringSet("klienten_n", emptySet()) ?: emptySet()
        val altA = ablage.getStringSet("klienten_a", emptySet()) ?: emptySet()
        // New messages are only counted, while new cancellations are kept as a list, because
        // heuteDabei needs their values.
        val neueN = nachrichten.count { it !in altN }
        // Nur Absagen, die seit dem letzten Mal neu sind
        val neueA = absagen.filter { it !in altA }
        if (neueN == 0 && neueA.isEmpty()) return
        // True only if one of the new cancellations is also in the "today" list.
        val heuteDabei = neueA.any { it in heute }
        // The counts in the texts use the size of the whole current list, not the number of new
        // entries.
        val absage =
            if (absagen.size == 1) kontext.getString(R.string.hinweis_eine_absage)
            else kontext.getString(R.string.hinweis_absagen, absagen.size)
        val nachricht =
            if (nachrichten.size == 1) kontext.getString(R.string.hinweis_eine_nachricht)
            else kontext.getString(R.string.hinweis_nachrichten, nachrichten.size)

        // Chooses the title and the text: the combined variant when both lists have entries,
        // otherwise cancellations or messages. Example: stored cancellations {"4"}, current
        // {"4","7"}, today {"7"}. "7" is new and from today, but with 2 cancellations the
        // multiple-title with 2 is chosen rather than the today-title.
        val (titel, textRes) = when {
            absagen.isNotEmpty() && nachrichten.isNotEmpty() ->
                kontext.getString(R.string.hinweis_beides_titel, absage, nachricht) to
                    R.string.hinweis_beides_text
            absagen.isNotEmpty() -> (
                when {
                    heuteDabei && absagen.size == 1 ->
                        kontext.getString(R.string.hinweis_absage_heute_titel)
                    absagen.size > 1 ->
                        kontext.getString(R.string.hinweis_absage_titel_mehr, absagen.size)
                    else -> kontext.getString(R.string.hinweis_absage_titel)
                }) to (if (absagen.size > 1) R.string.hinweis_absage_text_mehr else R.string.hinweis_absage_text)
            nachrichten.size > 1 ->
                kontext.getString(R.string.hinweis_klient_titel_mehr, nachrichten.size) to
                    R.string.hinweis_klient_text
            else ->
                kontext.getString(R.string.hinweis_klient_titel) to
                    R.string.hinweis_klient_text
        }
        // titelText is never null here, so the title resource passed alongside it is not used.
        zeigen(kontext, NR_KLIENTEN, R.string.hinweis_klient_titel, textRes,
            seite = "klienten", titelText = titel,
            kanal = KANAL_KLIENTEN, stehenBleiben = true)
    }

    /**
     * Stores the current client message and cancellation sets as the reference for the next run.
     */
    private fun klientenMerken(ablage: android.content.SharedPreferences, n: Set<String>, a: Set<String>) {
        ablage.edit().putStringSet("klienten_n", n).putStringSet("klienten_a", a).apply()
    }

    /** Merkt die drei Antragslisten (genehmigt/abgelehnt/zurück). */
    private fun antraegeMerken(ablage: android.content.SharedPreferences,
        g: Set<String>, a: Set<String>, z: Set<String>) {
        ablage.edit().putStringSet("antraege_g", g).putStringSet("antraege_a", a)
            .putStringSet("antraege_z", z).apply()
    }

    /**
     * Besides the four lists, it sets "gemerkt", which ends the first-run phase in vergleichen.
     */
    private fun merken(ablage: android.content.SharedPreferences,
        v: Set<String>, a: Set<String>, team: Int, j: Set<String>) {
        ablage.edit()
            .putBoolean("gemerkt", true)
            .putStringSet("vertretung", v)
            .putStringSet("aufgaben", a)
            .putInt("team", team)
            .putStringSet("jugendamt", j)
            .apply()
    }

    /**
     * nr is both the notification id and the request code of its tap intent. A new notification
     * with the same nr replaces the old one, and each id keeps its own PendingIntent.
     */
    private fun zeigen(kontext: Context, nr: Int, titel: Int, text: Int,
        seite: String? = null, titelText: String? = null, kanal: String = KANAL,
        nurEinmal: Boolean = false, stehenBleiben: Boolean = false,
        lang: Boolean = false) {
        // Without notification permission the notification is silently not shown.
        if (!erlaubt(kontext)) return
        val absicht = Intent(kontext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The "seite" extra goes to MainActivity. FLAG_UPDATE_CURRENT below makes sure the current
        // value replaces the one from earlier intents with the same nr.
        if (seite != null) absicht.putExtra("seite", seite)
        val antippen = PendingIntent.getActivity(kontext, nr, absicht,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val benachrichtigung = NotificationCompat.Builder(kontext, kanal)
            .setSmallIcon(R.drawable.ic_hinweis)
            .setContentTitle(titelText ?: kontext.getString(titel))
            .setContentText(kontext.getString(text))
            .setContentIntent(antippen)
            .setAutoCancel(true)
            // Auf dem Sperrbildschirm privat: der Inhalt bleibt bis zum Entsperren verborgen
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Zählt als Nachricht
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // Wird dieselbe Meldung erneuert, bleibt sie auf Wunsch still
            .setOnlyAlertOnce(nurEinmal)
        // Langer Text: ganz ausklappbar zu lesen
        if (lang) benachrichtigung.setStyle(NotificationCompat.BigTextStyle().bigText(kontext.getString(text)))
        // Vollbild-Absicht nur, wenn das Gerät eingeschaltet und entsperrt ist
        // und Vollbild-Meldungen erlaubt sind
        if (stehenBleiben && inBenutzung(kontext) && vollbildErlaubt(kontext))
            // Uses the same tap intent as a full-screen intent. This is only possible when
            // stehenBleiben is set, the phone is in use and full-screen notifications are allowed.
            benachrichtigung.setFullScreenIntent(antippen, true)
        try {
            // The permission may have been revoked after erlaubt, and notify then throws a
            // SecurityException.
            NotificationManagerCompat.from(kontext).notify(nr, benachrichtigung.build())
        } catch (e: SecurityException) {
            // Die Erlaubnis wurde entzogen, während wir geprüft haben – kein Anlass, die App zum Absturz zu bringen
        }
    }

    /** Das Telefon ist eingeschaltet UND liegt nicht auf dem Sperrbildschirm. */
    private fun inBenutzung(k: Context): Boolean {
        // Returns false if either system service is missing, if the screen is off or if the
        // keyguard is locked.
        val pm = k.getSystemService(PowerManager::class.java)
        if (pm == null || !pm.isInteractive) return false
        val sperre = k.getSystemService(KeyguardManager::class.java)
        return sperre != null && !sperre.isKeyguardLocked
    }

    /**
     * Before Android 14 full-screen intents need no separate check. From then on,
     * NotificationManager.canUseFullScreenIntent decides.
     */
    private fun vollbildErlaubt(k: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            k.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /**
     * optInt gives 0 for entries that are not numbers, so they appear as "0". Duplicates collapse
     * into one set element, and null gives an empty set.
     */
    private fun zahlen(array: JSONArray?): Set<String> {
        if (array == null) return emptySet()
        return (0 until array.length()).map { array.optInt(it).toString() }.toSet()
    }

    /**
     * Id of the default channel, which zeigen uses unless a channel is passed in.
     */
    private const val KANAL = "evmenix"

    /**
     * Name of the private preferences file that holds all stored lists, "gemerkt", "zuletzt" and
     * "wecker_um".
     */
    private const val ABLAGE = "evmenix_hinweise"
    /**
     * Unique name of the periodic work. The one-off check uses this name with "-jetzt" appended.
     */
    private const val ARBEIT = "evmenix-hinweise"
    /**
     * Public, so that the receiver of the alarm broadcast can identify this action.
     */
    const val ACTION_WECKER = "de.evmenix.unterwegs.HINWEISE_WECKER"
    /**
     * Request code of the alarm PendingIntent. The fixed notification ids 1 to 8 are also used as
     * request codes of the tap intents in zeigen, so this one differs from all of them.
     */
    private const val NR_WECKER = 30
    private const val NR_KLIENTEN = 6
    private const val KANAL_KLIENTEN = "evmenix-klienten"
    private const val NR_GLUECKWUNSCH = 7
    private const val KANAL_NACHRICHTEN = "evmenix-nachrichten"
    private const val NR_ME = 8
}
