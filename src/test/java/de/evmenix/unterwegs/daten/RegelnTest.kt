/*
 * Exercises the pure rule objects of daten with hand-built inputs and fixed millisecond clocks, so
 * no server or Android context is involved. Sperrregel decides when to lock and checks and hashes
 * the four-digit code, while Sperrstand counts failed attempts and holds the pause. Loeschregel
 * picks expired entries and the wipe scope for each reason, ChatTermine.wechsel splits a draft's
 * proposals, and MeKastenRegel formats codes and vets QR links. Sperrstand is global state, so the
 * test that uses it resets it at the start and at the end.
 */
package de.evmenix.unterwegs.daten

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of daten/ that the jobs rest on: app lock (J5), clean-up ages, the family device box (J15), the
 *  appointment proposals in a family's conversation (J13). */
class RegelnTest {

    @Test
    fun sperreGreiftNachFrischemStartUndNachDreiMinutenHinten() {
        // With the lock switched off, nothing locks, even long after going to the background.
        assertFalse(Sperrregel.mussSperren(an = false, frischGestartet = true, hintenSeit = 0, jetzt = 999_999))
        // Switched on and freshly started, it locks even without any background time (hintenSeit
        // null).
        assertTrue(Sperrregel.mussSperren(an = true, frischGestartet = true, hintenSeit = null, jetzt = 0))
        // Backgrounded at 1,000: at 180,999 only 179,999 ms have passed, so no lock; at 181,000
        // exactly 180,000 ms have passed and it locks, so the limit itself already counts.
        assertFalse(Sperrregel.mussSperren(an = true, frischGestartet = false, hintenSeit = 1_000, jetzt = 180_999))
        assertTrue(Sperrregel.mussSperren(an = true, frischGestartet = false, hintenSeit = 1_000, jetzt = 181_000))
    }

    @Test
    fun empfaengerwechselNimmtNurDieVorschlaegeFuerAndereAusDemEntwurf() {
        // The assertions rely on the id, the title that appears as a line in the draft ("Termin
        // A") and the recipient list; all other fields stay empty.
        val einzeln = ChatTermin(1, "", "", "", false, "", "", "", "", "Termin A", listOf("einzeln"))
        val eltern = ChatTermin(2, "", "", "", false, "", "", "", "", "Termin B", listOf("eltern"))
        // An empty recipient counts as "einzeln", as in passende.
        val wechsel = ChatTermine.wechsel("Hallo\nTermin A\nTermin B", listOf(einzeln, eltern), listOf(1, 2), "")
        // The proposal for "eltern" loses its line in the text, and the chosen ids 1 and 2 are
        // split by recipient into bleiben and raus.
        assertEquals("Hallo\nTermin A", wechsel.text)
        assertEquals(listOf(einzeln), wechsel.bleiben)
        assertEquals(listOf(eltern), wechsel.raus)
    }

    @Test
    fun codeIstVierZiffernUndWirdNurAlsAbleitungVerglichen() {
        // A valid code has exactly four digits: three digits or a letter fail.
        assertTrue(Sperrregel.codeGueltig("0815"))
        assertFalse(Sperrregel.codeGueltig("081"))
        assertFalse(Sperrregel.codeGueltig("08a5"))
        val gespeichert = Sperrregel.hashErzeugen("0815")
        // The stored derivation must not contain the code in plain form, yet hashPasst matches
        // only the same code against it.
        assertFalse(gespeichert.contains("0815"))
        assertTrue(Sperrregel.hashPasst("0815", gespeichert))
        assertFalse(Sperrregel.hashPasst("0816", gespeichert))
        // A malformed stored value, without the colon or with invalid parts around it, yields
        // false rather than throwing.
        assertFalse(Sperrregel.hashPasst("0815", "kein-doppelpunkt"))
        assertFalse(Sperrregel.hashPasst("0815", "!!:??"))
    }

    @Test
    fun fuenfFehlversucheGebenEinePauseUndDerRichtigeCodeEntsperrt() {
        // Resetting the shared Sperrstand first keeps earlier tests from leaving it locked or
        // paused.
        Sperrstand.zuruecksetzen()
        Sperrstand.vorne(an = true, jetzt = 0)
        assertTrue(Sperrstand.gesperrt)
        // Four failures leave pauseBis at 0; the fifth sets it to the time of that failure plus
        // PAUSE_MS.
        repeat(4) { Sperrstand.fehlversuch(1_000) }
        assertEquals(0L, Sperrstand.pauseBis)
        Sperrstand.fehlversuch(1_000)
        assertEquals(1_000 + Sperrregel.PAUSE_MS, Sperrstand.pauseBis)
        Sperrstand.entsperrt()
        assertFalse(Sperrstand.gesperrt)
        // hidden for three minutes, the next foreground locks again
        Sperrstand.hinten(10_000)
        // Background at 10,000 and foreground exactly HINTEN_HOECHSTENS_MS later: the boundary
        // locks, as in the first test.
        Sperrstand.vorne(an = true, jetzt = 10_000 + Sperrregel.HINTEN_HOECHSTENS_MS)
        assertTrue(Sperrstand.gesperrt)
        Sperrstand.zuruecksetzen()
    }

    @Test
    fun tagGehtNach24StundenEntwurfNach72UndVerwaisteStempelSofort() {
        val stunde = 60 * 60 * 1000L
        // The day and draft a are stamped at hour 0 and draft b at hour 60; "entwurf_am_c" is a
        // stamp without its draft.
        val eintraege = mapOf<String, Any?>(
            "tag" to "{}", "tag_am" to 0L,
            "entwurf_a" to "x", "entwurf_am_a" to 0L,
            "entwurf_b" to "y", "entwurf_am_b" to 60 * stunde,
            "entwurf_am_c" to 70 * stunde,
        )
        // At exactly 24 hours only the orphan stamp goes, so the day must be older than 24 hours;
        // one millisecond later the day and its stamp follow.
        assertEquals(setOf("entwurf_am_c"), Loeschregel.abgelaufen(eintraege, 24 * stunde))
        assertEquals(
            setOf("tag", "tag_am", "entwurf_am_c"),
            Loeschregel.abgelaufen(eintraege, 24 * stunde + 1),
        )
        // After 72 hours and 1 ms, draft a goes with its stamp, while draft b is only 12 hours old
        // and stays.
        assertEquals(
            setOf("tag", "tag_am", "entwurf_a", "entwurf_am_a", "entwurf_am_c"),
            Loeschregel.abgelaufen(eintraege, 72 * stunde + 1),
        )
        // A lone stamp only 1 ms old is still listed, because no "tag" entry belongs to it.
        assertEquals(setOf("tag_am"), Loeschregel.abgelaufen(mapOf("tag_am" to 5L), 6))
        // Camera files follow the 72-hour limit in the same way: exactly 72 hours keeps the file,
        // one millisecond more expires it.
        assertTrue(Loeschregel.kameraDateiAbgelaufen(0, 72 * stunde + 1))
        assertFalse(Loeschregel.kameraDateiAbgelaufen(0, 72 * stunde))
    }

    @Test
    fun sperreLoeschtNurTagUnterlagenUndStandort() {
        // Locking wipes the day, documents and location but keeps the key, drafts, trips, receipts
        // and own code; a server sign-out also removes the key, the own code and the trips.
        val sperre = Loeschregel.umfang(Loeschregel.Anlass.Gesperrt)
        assertTrue(sperre.tag && sperre.unterlagen && sperre.standort)
        assertFalse(sperre.schluessel || sperre.entwuerfe || sperre.fahrten || sperre.belege || sperre.eigenerCode)
        val abmelden = Loeschregel.umfang(Loeschregel.Anlass.VomServerAbgemeldet)
        assertTrue(abmelden.schluessel && abmelden.eigenerCode && abmelden.fahrten)
    }

    @Test
    fun kastenZeigtNurErlaubteQrUndGruppiertDenCode() {
        // gruppen upper-cases, drops the hyphen and groups by three: "ab-12cd3" becomes "AB12CD3",
        // then "AB1 2CD 3".
        assertEquals("AB1 2CD 3", MeKastenRegel.gruppen("ab-12cd3"))
        // vorlesen drops the hyphen and separates every character with a space, keeping the case.
        assertEquals("a 1 b", MeKastenRegel.vorlesen("a-1b"))
        val link = MeKastenRegel.LINK + "AB12"
        // A link passes only as LINK plus a code: LINK alone, a lower-case code or another host
        // fail.
        assertTrue(MeKastenRegel.qrErlaubt(link))
        assertFalse(MeKastenRegel.qrErlaubt(MeKastenRegel.LINK))
        assertFalse(MeKastenRegel.qrErlaubt(MeKastenRegel.LINK + "ab12"))
        assertFalse(MeKastenRegel.qrErlaubt("https://example.org/AB12"))
        // zeigbar needs state "code" and a QR value that qrErlaubt accepts; a waiting or unknown
        // state never shows.
        assertTrue(MeKastenRegel.zeigbar(MeKasten(zustand = "code", code = "AB12", qr = link)))
        assertFalse(MeKastenRegel.zeigbar(MeKasten(zustand = "code", code = "AB12", qr = "x")))
        assertFalse(MeKastenRegel.zeigbar(MeKasten(zustand = "wartet")))
        assertFalse(MeKastenRegel.zeigbar(MeKasten(zustand = "unbekannt", satz = "s")))
        // For an allowed link qrPunkte gives a square matrix more than 20 points wide, and null
        // otherwise.
        val punkte = MeKastenRegel.qrPunkte(link)!!
        assertTrue(punkte.width > 20 && punkte.width == punkte.height)
        assertNull(MeKastenRegel.qrPunkte("x"))
    }
}
