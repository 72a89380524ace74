/*
 * Models a client thread's entries as a sealed set of three kinds, messages, feedback items and
 * notes, so a `when` can cover every kind without an else branch. A message may also hold a nested
 * Weg record.
 */
package de.evmenix.unterwegs.daten

/** Ein Eintrag im Faden eines Klienten. */
sealed interface KlientEintrag {
    val id: Int
    /**
     * Nullable text, not a parsed date, so an entry may have no time at all.
     */
    val am: String?

    /** Eine Nachricht im Faden. */
    data class Nachricht(
        override val id: Int,
        override val am: String?,
        val ich: Boolean,
        val autor: String,
        val text: String,
        val gelesen: Boolean,
        val gelesenAm: String?,
        val terminTag: String?,
        val notiz: String,
        val weg: Weg?,
        val zurueckziehen: Boolean,
    ) : KlientEintrag

    /** Eine Rückmeldung im Faden. */
    data class Rueckmeldung(
        override val id: Int,
        override val am: String?,
        val typ: String,
        val typWort: String,
        val betreff: String,
        val text: String,
        val notiz: String,
        val termin: String,
        val offen: Boolean,
        val status: String,
        val knoepfe: List<String>,
        val nurLesen: Boolean,
    ) : KlientEintrag

    /** Ein Vermerk im Faden. */
    data class Vermerk(
        override val id: Int,
        override val am: String?,
        val art: String,
        val von: String,
        val kommentar: String,
        val wiederOeffnen: Boolean,
    ) : KlientEintrag

    /**
     * Held only through Nachricht's nullable weg field; warGelesen is separate from the message's
     * own gelesen flag.
     */
    data class Weg(val von: String, val am: String?, val grund: String, val warGelesen: Boolean)
}
