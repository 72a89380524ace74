package de.evmenix.unterwegs

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.stubs.Traegerserver
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * For tests under Robolectric: starts the stand-in server on a free loopback port and WorkManager
 * as the manifest's provider does on a device, then signs a [Sitzung] in as [email] (none: signed
 * out) at `traeger.localhost:PORT`. Registers the empty activity that Compose's test rule hosts
 * pages in (the ui-test-manifest library's one entry); as a rule it goes before that one (order).
 */
class Angemeldet(private val email: String? = JONAS) : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = Traegerserver()
    lateinit var adresse: String
    lateinit var sitzung: Sitzung

    override fun before() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.evmenix.unterwegs.androidx-startup")
        adresse = "traeger.localhost:${server.start()}"
        sitzung = Sitzung(app)
        if (email != null) runBlocking { check(sitzung.anmelden(adresse, email, PASSWORT.getValue(email)) == null) }
    }

    override fun after() = server.stop()

    companion object {
        const val LENA = "lena.hartmann@lindenhof.example"
        const val JONAS = "jonas.berger@lindenhof.example"
        const val MIRA = "mira.yilmaz@lindenhof.example"
        const val PAUL = "paul.neumann@lindenhof.example"
        val PASSWORT = mapOf(LENA to "linde-lena-1", JONAS to "linde-jonas-2", MIRA to "linde-mira-3", PAUL to "linde-paul-4")
    }
}
