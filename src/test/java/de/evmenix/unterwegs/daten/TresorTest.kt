/*
 * Stores a day and a draft through Tresor, then calls aufraeumen with clocks 23, 25 and 73 hours
 * past now. The day is read through a new Tresor each time, so its removal must reach storage, not
 * just the first instance.
 */
package de.evmenix.unterwegs.daten

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tresor applies Loeschregel's ages to what it stores: the day 24 hours, a draft 72 hours. */
@RunWith(RobolectricTestRunner::class)
class TresorTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aufraeumenWirftDenTagNach24StundenUndEntwuerfeNach72Weg() {
        val tresor = Tresor(app)
        val jetzt = System.currentTimeMillis()
        val stunde = 60 * 60 * 1000L
        tresor.tagMerken("""{"datum":"2026-12-16"}""")
        tresor.entwurfMerken("team_3", """{"text":"Hallo"}""")
        // At 23 hours the day is still young enough to stay.
        tresor.aufraeumen(jetzt + 23 * stunde)
        assertNotNull(Tresor(app).tagLesen())
        // At 25 hours the day is gone while the draft, below 72 hours, survives.
        tresor.aufraeumen(jetzt + 25 * stunde)
        assertNull(Tresor(app).tagLesen())
        assertEquals("""{"text":"Hallo"}""", tresor.entwurf("team_3")?.first)
        assertTrue(tresor.entwuerfeDa())
        // At 73 hours the draft is removed too and entwuerfeDa turns false.
        tresor.aufraeumen(jetzt + 73 * stunde)
        assertNull(tresor.entwurf("team_3"))
        assertFalse(tresor.entwuerfeDa())
    }
}
