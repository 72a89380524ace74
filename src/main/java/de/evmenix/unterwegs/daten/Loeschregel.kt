package de.evmenix.unterwegs.daten

/**
 * Wann das Gerät aufräumt.
 *
 * Fristen: 72 Stunden für Kameraaufnahmen und Entwürfe, 24 Stunden für den Tag.
 * Ohne Android, damit sie der Test fasst.
 */
object Loeschregel {

    /** Kameraaufnahmen: 72 Stunden. */
    const val KAMERA_HOECHSTENS_MS: Long = 72 * 60 * 60 * 1000

    /** Der Tag: 24 Stunden. */
    const val TAG_HOECHSTENS_MS: Long = 24 * 60 * 60 * 1000

    /** Schlüsselpräfixe der Entwürfe und ihrer Zeitstempel. */
    private const val ENTWURF = "entwurf_"
    private const val ENTWURF_AM = "entwurf_am_"

    /** Der Entwurf eines Gesprächs liegt höchstens drei Tage. */
    const val ENTWURF_HOECHSTENS_MS: Long = 72 * 60 * 60 * 1000

    /** Warum gelöscht wird. */
    enum class Anlass { SelbstAbgemeldet, VomServerAbgemeldet, Gesperrt }

    /** Was ein [Anlass] löscht. */
    data class Umfang(
        val schluessel: Boolean,
        val tag: Boolean,
        val entwuerfe: Boolean,
        val fahrten: Boolean,
        val belege: Boolean,
        val unterlagen: Boolean,
        val hinweise: Boolean,
        val standort: Boolean,
        val eigenerCode: Boolean,
    )

    /** Selbst oder vom Server abmelden löscht alles. Die Sperre löscht den Tag, die
     * Unterlagen und den Standort. */
    fun umfang(anlass: Anlass): Umfang = when (anlass) {
        Anlass.SelbstAbgemeldet, Anlass.VomServerAbgemeldet -> ALLES
        Anlass.Gesperrt -> NUR_TAG
    }

    private val ALLES = Umfang(true, true, true, true, true, true, true, true, true)

    /** Bei der Sperre: Tag, Unterlagen und Standort. */
    private val NUR_TAG =
        Umfang(false, true, false, false, false, true, false, true, false)

    /**
     * Welche Schlüssel der [eintraege] um [jetzt] ms abgelaufen sind.
     *
     * - der Tag (`tag`/`tag_am`) bleibt 24 Stunden,
     * - ein Entwurf bleibt 72 Stunden,
     * - ein Zeitstempel allein, dessen Hauptschlüssel fehlt, geht sofort.
     */
    fun abgelaufen(eintraege: Map<String, Any?>, jetzt: Long): Set<String> {
        // A missing or non-Long timestamp counts as 0, so its entry expires at any realistic
        // jetzt.
        fun am(schluessel: String): Long = (eintraege[schluessel] as? Long) ?: 0L

        val weg = mutableSetOf<String>()

        if ("tag" in eintraege) {
            // Example: tag_am = 0 and jetzt = 90_000_000 gives 90_000_000 > 86_400_000, so both
            // keys go.
            if (jetzt - am("tag_am") > TAG_HOECHSTENS_MS) {
                weg += listOf("tag", "tag_am")
            }
        } else if ("tag_am" in eintraege) {
            // Without its tag, tag_am is removed at once.
            weg += "tag_am"
        }

        for (schluessel in eintraege.keys) {
            when {
                // Check this prefix first: every entwurf_am_ key also starts with entwurf_, so the
                // other order would read timestamps as drafts.
                schluessel.startsWith(ENTWURF_AM) -> {
                    val id = schluessel.removePrefix(ENTWURF_AM)
                    // A timestamp whose draft is gone is removed regardless of its age.
                    if (ENTWURF + id !in eintraege) weg += schluessel
                }
                schluessel.startsWith(ENTWURF) -> {
                    val id = schluessel.removePrefix(ENTWURF)
                    val am = ENTWURF_AM + id
                    if (jetzt - am(am) > ENTWURF_HOECHSTENS_MS) {
                        // The timestamp key may be absent here; the filter at the end drops it.
                        weg += listOf(schluessel, am)
                    }
                }
            }
        }
        // Nur Schlüssel, die es in den Einträgen gibt.
        return weg.filterTo(mutableSetOf()) { it in eintraege }
    }

    /** Eine Kameraaufnahme verfällt nach 72 Stunden. */
    fun kameraDateiAbgelaufen(geaendert: Long, jetzt: Long): Boolean =
        jetzt - geaendert > KAMERA_HOECHSTENS_MS
}
