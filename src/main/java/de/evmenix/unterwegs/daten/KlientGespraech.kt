/*
 * Immutable conversation row whose getters recompute the flags, the person-fall key and the
 * kuerzel-kind label from the stored fields on every access.
 */
package de.evmenix.unterwegs.daten

/** Eine Gesprächszeile. */
data class KlientGespraech(
    val person: Int,
    val fall: Int,
    val name: String,
    val kuerzel: String,
    val kind: String,
    val achtA: Boolean,
    val letzte: String,
    val letzteIch: Boolean,
    val letzteVon: String,
    val letzteAm: String?,
    val ungelesen: Int,
    val offen: Int,
    val dran: Boolean,
    val erledigt: Boolean,
    val beiLeitung: Boolean,
    val portalAktiv: Boolean,
    val app: Boolean = false,
) {
    /**
     * A person of 0 makes the row istFamilie, and its schluessel then reads like "0-7" for fall 7.
     */
    val istFamilie: Boolean get() = person == 0
    val istMe: Boolean get() = person == ME_PERSON
    /** Konversations-Schlüssel aus Person und Fall. */
    val schluessel: String get() = "$person-$fall"

    /** Kürzel · Kind – leere Teile fallen weg. */
    val marke: String
        get() = listOf(kuerzel, kind).filter(String::isNotBlank).joinToString(" · ")
}
