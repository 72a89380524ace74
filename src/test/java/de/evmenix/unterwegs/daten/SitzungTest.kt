package de.evmenix.unterwegs.daten

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import de.evmenix.unterwegs.stubs.Traegerserver
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sitzung against the stand-in server (J1, J2, J4, J6, J8): sign-in, the day and its offline copy, the error words. */
@RunWith(RobolectricTestRunner::class)
class SitzungTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = Traegerserver()
    private lateinit var adresse: String

    private val jonas = "jonas.berger@lindenhof.example"
    private val paul = "paul.neumann@lindenhof.example"

    @Before
    fun starten() {
        // Android creates the manifest's providers at process start, Robolectric does not: this one
        // initialises WorkManager, which signing out (Hinweise, Fahrtpost, Belege) cancels work in.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.evmenix.unterwegs.androidx-startup")
        adresse = "traeger.localhost:${server.start()}"
    }

    @After
    fun anhalten() = server.stop()

    @Test
    fun anmeldenDannTagUndOhneNetzDerGemerkteTag() = runBlocking {
        val sitzung = Sitzung(app)
        assertEquals(Sitzung.Seite.Anmelden, sitzung.seite)
        assertNull(sitzung.anmelden(adresse, " $jonas ", "linde-jonas-2"))
        assertEquals(Sitzung.Seite.Drin, sitzung.seite)
        assertEquals("Jonas Berger", sitzung.meinName)

        assertNull(sitzung.tagLaden())
        val tag = sitzung.tag!!
        assertEquals(LocalDate.now().toString(), tag.datum)
        assertEquals(listOf("09:00", "13:00", "15:30"), tag.eintraege.map { it.von })
        assertEquals("Hausbesuch Familie Albrecht", tag.eintraege[0].titel)
        assertFalse(sitzung.tagOhneNetz)

        // Without the server a new start shows the stored day, marked offline, and keeps it.
        server.stop()
        val spaeter = Sitzung(app)
        assertEquals(Sitzung.Seite.Drin, spaeter.seite)
        assertEquals(tag, spaeter.tag)
        assertTrue(spaeter.tagOhneNetz)
        assertEquals("kein_netz", spaeter.tagLaden())
        assertEquals(tag, spaeter.tag)
        assertTrue(spaeter.tagOhneNetz)
    }

    @Test
    fun abgemeldetVomServerLoeschtAllesUndZeigtAbgemeldet() = runBlocking {
        val sitzung = Sitzung(app)
        assertNull(sitzung.anmelden(adresse, jonas, "linde-jonas-2"))
        assertNull(sitzung.tagLaden())
        sitzung.entwurfMerken("team_1", """{"text":"Bis morgen"}""")

        server.abmelden(jonas)
        assertEquals("abgemeldet", sitzung.tagLaden())
        assertEquals(Sitzung.Seite.Abgemeldet, sitzung.seite)
        assertNull(sitzung.tag)
        val tresor = Tresor(app)
        assertNull(tresor.schluessel)
        assertNull(tresor.tagLesen())
        assertNull(sitzung.entwurf("team_1"))
        // The address stays for signing in again; a new start opens the login page.
        assertEquals(adresse, tresor.adresse)
        assertEquals(Sitzung.Seite.Anmelden, Sitzung(app).seite)
    }

    @Test
    fun falschesPasswortKeinServerUndWartenBisZurFreigabe() = runBlocking {
        val sitzung = Sitzung(app)
        assertEquals("passwort", sitzung.anmelden(adresse, jonas, "linde-jonas-3"))
        assertEquals(Sitzung.Seite.Anmelden, sitzung.seite)
        assertNull(Tresor(app).schluessel)
        val ohneServer = Traegerserver().let { s -> s.start().also { s.stop() } }
        assertEquals("kein_netz", sitzung.anmelden("traeger.localhost:$ohneServer", jonas, "linde-jonas-2"))

        // Not yet unlocked: the waiting page, also after a new start when a request answers "wartet".
        assertNull(sitzung.anmelden(adresse, paul, "linde-paul-4"))
        assertEquals(Sitzung.Seite.Wartet, sitzung.seite)
        val neu = Sitzung(app)
        assertEquals("wartet", neu.tagLaden())
        assertEquals(Sitzung.Seite.Wartet, neu.seite)
        assertEquals("wartet", neu.freigabePruefen())
        assertEquals(Sitzung.Seite.Wartet, neu.seite)
        server.freigeben(paul)
        assertNull(neu.freigabePruefen())
        assertEquals(Sitzung.Seite.Drin, neu.seite)
    }
}
