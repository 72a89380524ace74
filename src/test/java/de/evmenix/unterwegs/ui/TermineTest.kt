package de.evmenix.unterwegs.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextReplacement
import de.evmenix.unterwegs.Angemeldet
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.stubs.termin
import de.evmenix.unterwegs.ui.theme.EvmeNixTheme
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Termine tab and its pages against the stand-in (J8–J11), called as the router calls them; Jonas unless said. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TermineTest {
    @get:Rule(order = 0) val an = Angemeldet()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val heute = LocalDate.now()

    private fun sichtbar(text: String, teil: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = teil)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The button [text]; with [imDialog] the one in the open dialog (drawn last). */
    private fun knopf(text: String, imDialog: Boolean = false) =
        if (imDialog) compose.onAllNodes(hasText(text) and hasClickAction()).onLast()
        else compose.onNode(hasText(text) and hasClickAction())

    private fun termin(nr: Int, tag: LocalDate = heute): Termin = runBlocking {
        an.sitzung.kalenderTag = tag.toString()
        if (tag == heute) an.sitzung.tagLaden() else an.sitzung.tagLaden(tag.toString())
        (if (tag == heute) an.sitzung.tag else an.sitzung.andererTag)!!.eintraege.first { it.nr == nr }
    }

    private fun stand(nr: Int) = synchronized(an.server) { an.server.termin(nr)?.let { org.json.JSONObject(it.toString()) } }

    /** J8 (Lena, the lead): the own day, a colleague's calendar from the sheet (GET kalender/fachkraefte), another day, all staff. */
    @Test
    fun tagKollegeUndAndererTag() {
        runBlocking { an.sitzung.anmelden(an.adresse, Angemeldet.LENA, Angemeldet.PASSWORT.getValue(Angemeldet.LENA)) }
        compose.setContent { EvmeNixTheme { TermineReiter(an.sitzung, PaddingValues(), {}, {}) } }
        sichtbar("Leitungsrunde")
        compose.onNodeWithText("Kalender wählen").performClick()
        sichtbar("Jonas Berger")
        compose.onNodeWithText("Jonas Berger").performClick()
        sichtbar("Hausbesuch Familie Albrecht")
        sichtbar("Du siehst den Kalender von Jonas Berger.")
        compose.runOnIdle { an.sitzung.kalenderTag = heute.plusDays(1).toString() }
        sichtbar("Hausbesuch Familie Wolf")
        assertNull(an.sitzung.andererTagFehler)
        // All staff (fk=alle): others' appointments show the family's short name.
        compose.onNodeWithText("Kalender wählen").performClick()
        knopf("Alle im Umgang").performClick()
        sichtbar("Fam. K.")
    }

    /** J8: after a tap on another day of the week, a swipe on the week strip moves a week on from that day. */
    @Test
    fun wochenleisteWischtVomGewaehltenTag() {
        val tag = mutableStateOf(heute)
        compose.setContent { EvmeNixTheme { Box(Modifier.testTag("woche")) { Wochenleiste(tag.value, heute) { tag.value = it } } } }
        val anderer = heute.with(DayOfWeek.MONDAY).let { if (it == heute) it.plusDays(1) else it }
        compose.onNodeWithContentDescription(anderer.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMANY)))
            .performClick()
        compose.onNodeWithTag("woche").performTouchInput { swipeLeft() }
        compose.runOnIdle { assertEquals(anderer.plusWeeks(1), tag.value) }
    }

    /** J9: deleting without network says nothing arrived and keeps the page; then it is gone from the day. */
    @Test
    fun terminLoeschen() {
        val t = termin(103)
        var zurueck = false
        compose.setContent { EvmeNixTheme { TerminSeite(an.sitzung, t, PaddingValues(), {}, {}, { zurueck = true }) } }
        val port = an.adresse.substringAfter(':').toInt()
        an.server.stop()
        knopf("Löschen").performClick()
        knopf("Löschen", imDialog = true).performClick()
        sichtbar("Kein Netz – nichts ist angekommen")
        assertFalse(zurueck)
        an.server.start(port)
        knopf("Löschen").performClick()
        knopf("Löschen", imDialog = true).performClick()
        compose.waitUntil(20_000) { zurueck }
        assertNull(stand(103))
        assertTrue(an.sitzung.tag!!.eintraege.none { it.nr == 103 })
        assertEquals("Termin gelöscht.", an.sitzung.kalenderMeldung)
    }

    /** J9: call the family, then instead of moving today's appointment report it cancelled (opens the Ausfall page). */
    @Test
    fun anrufenUndAusfallMelden() {
        val t = termin(101)
        var doku: DokuSeite? = null
        compose.setContent { EvmeNixTheme { TerminSeite(an.sitzung, t, PaddingValues(), {}, { doku = it }) } }
        compose.onNodeWithText("0151 2345678").performClick()
        val anruf = shadowOf(an.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, anruf.action)
        assertEquals("tel:0151%202345678", anruf.data.toString())
        knopf("Verschieben").performClick()
        knopf("Ausfall melden", imDialog = true).performClick()
        knopf("Trotzdem Ausfall melden", imDialog = true).performClick()
        assertEquals(DokuSeite.Ausfall("spf", 101, "Hausbesuch Familie Albrecht"), doku)
    }

    /** J9: giving back tomorrow's cover ("doch nicht") frees the appointment again. */
    @Test
    fun dochNicht() {
        val t = termin(202, heute.plusDays(1))
        var zurueck = false
        compose.setContent { EvmeNixTheme { TerminSeite(an.sitzung, t, PaddingValues(), {}, {}, { zurueck = true }) } }
        knopf("Doch nicht übernehmen").performClick()
        knopf("Ja, doch nicht", imDialog = true).performClick()
        compose.waitUntil(20_000) { zurueck }
        assertFalse(stand(202)!!.has("vertreten_von"))
        assertEquals(true, an.sitzung.kalenderMeldung?.startsWith("Zurückgegeben:"))
    }

    /** J9, J14: an accompanied visit is given back through umg (Krüger tomorrow, covered); Brandt's past one opens its documentation. */
    @Test
    fun begleiteterUmgang() {
        synchronized(an.server) { an.server.termin(203)!!.put("vertreten_von", 2) }
        val seite = mutableStateOf(termin(203, heute.plusDays(1)))
        var doku: DokuSeite? = null
        var zurueck = false
        compose.setContent {
            EvmeNixTheme { key(seite.value) { TerminSeite(an.sitzung, seite.value, PaddingValues(), {}, { doku = it }, { zurueck = true }) } }
        }
        knopf("Doch nicht übernehmen").performClick()
        knopf("Ja, doch nicht", imDialog = true).performClick()
        compose.waitUntil(20_000) { zurueck }
        assertFalse(stand(203)!!.has("vertreten_von"))

        seite.value = termin(601, heute.minusDays(4))
        knopf("Dokumentieren").performClick()
        assertEquals(DokuSeite.Frage("umg", 601, "Begleiteter Umgang Brandt"), doku)
    }

    /** J10: a new appointment over an existing one: pre-checked, the overlap question, then it is in the day. */
    @Test
    fun neuerTerminMitUeberschneidung() {
        runBlocking { an.sitzung.tagLaden() }
        var fertig = false
        compose.setContent {
            EvmeNixTheme { TerminNeuSeite(an.sitzung, TerminNeu(heute.toString(), "09:30", "10:00"), PaddingValues()) { fertig = true } }
        }
        sichtbar("Familie", teil = false)
        compose.onNodeWithText("Familie").performClick()
        knopf("Familie Demir").performClick()
        compose.onNodeWithText("Beschreibung").performTextInput("Schulgespräch")
        knopf("Ändern").performClick()
        sichtbar("Zur selben Zeit steht schon „Hausbesuch Familie Albrecht“")
        knopf("Ja, eintragen", imDialog = true).performClick()
        compose.waitUntil(20_000) { fertig }
        val neu = an.sitzung.tag!!.eintraege.single { it.von == "09:30" }
        assertEquals("Schulgespräch", neu.titel)
        assertEquals("F2", neu.familie)
    }

    /** J10: the pre-check refuses a day the person is away (holiday in two weeks), before anything is sent. */
    @Test
    fun neuerTerminAmUrlaubstagAbgelehnt() {
        val tag = heute.plusDays(15).toString()
        compose.setContent { EvmeNixTheme { TerminNeuSeite(an.sitzung, TerminNeu(tag, "10:00", "11:00"), PaddingValues()) {} } }
        sichtbar("Familie", teil = false)
        compose.onNodeWithText("Familie").performClick()
        knopf("Familie Albrecht").performClick()
        sichtbar("An diesem Tag ist Jonas Berger abwesend.")
        assertTrue(synchronized(an.server) { an.server.liste("termine").none { it.optString("tag") == tag } })
    }

    /** J10 (Lena, the lead): a new appointment in Mira's calendar (on a weekday after her sick days) is saved for Mira, with her only family chosen. */
    @Test
    fun neuerTerminFuerKollegin() {
        runBlocking { an.sitzung.anmelden(an.adresse, Angemeldet.LENA, Angemeldet.PASSWORT.getValue(Angemeldet.LENA)) }
        val tag = generateSequence(heute.plusDays(2)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }.toString()
        var fertig = false
        compose.setContent { EvmeNixTheme { TerminNeuSeite(an.sitzung, TerminNeu(tag, "13:00", "13:30", fk = 3), PaddingValues()) { fertig = true } } }
        sichtbar("Familie Wolf")
        knopf("Termin anfragen").performClick()
        compose.waitUntil(20_000) { fertig }
        val neu = synchronized(an.server) { an.server.liste("termine").single { it.optString("tag") == tag && it.optString("von") == "13:00" } }
        assertEquals(3, neu.optInt("fk"))
        assertEquals("F4", neu.optString("familie"))
    }

    /** J10: moving an appointment (termine/spf/N) changes it on the server and in the day. */
    @Test
    fun terminVerschieben() {
        val t = termin(103)
        var fertig = false
        compose.setContent {
            EvmeNixTheme { TerminAendernSeite(an.sitzung, TerminAendern(t, TerminAendern.Was.Verschieben), PaddingValues()) { fertig = true } }
        }
        compose.onNodeWithText("Von").performTextReplacement("17:00")
        compose.onNodeWithText("Bis").performTextReplacement("18:00")
        knopf("Speichern").performClick()
        compose.waitUntil(20_000) { fertig }
        assertEquals("17:00", stand(103)!!.optString("von"))
        assertEquals("18:00", an.sitzung.tag!!.eintraege.single { it.nr == 103 }.bis)
    }

    /** J11: documenting later into a family's file (nachtragen/F1) opens its sheet; from the calendar (no file) it goes to termine. */
    @Test
    fun nachtragen() {
        val gestern = heute.minusDays(1).toString()
        val weiter = mutableListOf<Pair<DokuSeite?, String>>()
        val ohneAkte = mutableStateOf(false)
        compose.setContent {
            EvmeNixTheme {
                val seite = if (ohneAkte.value) DokuSeite.Nachtragen("", "", gestern, "16:00", "17:00")
                else DokuSeite.Nachtragen("F1", "Familie Albrecht", gestern, "14:00", "15:00")
                key(ohneAkte.value) { NachtragenSeite(an.sitzung, seite, PaddingValues()) { s, m -> weiter += s to m } }
            }
        }
        compose.onNodeWithText("Was war?", substring = true).performTextInput("Elterngespräch")
        knopf("Doku nachtragen").performClick()
        compose.waitUntil(20_000) { weiter.isNotEmpty() }
        val blatt = weiter[0].first as DokuSeite.Blatt
        assertEquals(DokuSeite.Blatt("spf", blatt.id, "Familie Albrecht"), blatt)
        assertEquals("stattgefunden", stand(blatt.id)!!.optString("stand"))
        assertEquals("Elterngespräch", stand(blatt.id)!!.optString("titel"))

        ohneAkte.value = true
        sichtbar("Familie", teil = false)
        compose.onNodeWithText("Familie").performClick()
        knopf("Familie Demir").performClick()
        knopf("Doku nachtragen").performClick()
        compose.waitUntil(20_000) { weiter.size == 2 }
        assertEquals(null to "Nachgetragen.", weiter[1])
        assertTrue(synchronized(an.server) {
            an.server.liste("termine").any { it.optString("familie") == "F2" && it.optString("von") == "16:00" && it.optString("tag") == gestern }
        })
    }
}
