/*
 * Holds one appointment as an immutable data class: the first fields are required, the later ones
 * default to empty, null, false, zero or an empty list, and two getters classify it by bereich.
 */
package de.evmenix.unterwegs.daten

/**
 * Equality, hashCode and copy cover all constructor properties; the two getters below are not part
 * of them.
 */
data class Termin(
    val id: String,
    val von: String,
    val bis: String,
    val titel: String,
    val art: String,
    val bereich: String,   // Dienst | Familienhilfe
    val stand: String,
    val grund: String,
    val dokumentationFehlt: Boolean,
    val anschrift: String?,
    val telefon: String?,
    val kennzeichnung8a: Boolean,
    val vertretungFuer: String?,
    val hinweis: String?,
    val nr: Int = 0,
    val familie: String? = null,
    val typ: String = "",
    val ort: String = "",
    val aufgabe: String? = null,
    val aendern: Boolean = false,
    val version: String = "",
    val fall: String? = null,
    val beteiligte: List<String> = emptyList(),
    val umgangsart: String? = null,
    val umgangsartWort: String? = null,
    val titelVorlesen: String? = null,
    val kind: String? = null,
    val dochNicht: Boolean = false,
    val dochNichtSatz: String? = null,
    val fremd: Boolean = false,
    val fachkraft: String? = null,
    val fachkraftKurz: String? = null,
    val fachkraftFk: Int = 0,
    val vertretung: Boolean = false,
    val ohneVertretung: Boolean = false,
    val kurzWer: String? = null
) {
    /**
     * The comparison is exact and case-sensitive, so "dienst" or any other value leaves both flags
     * false.
     */
    val istDienst get() = bereich == "Dienst"
    val istFamilienhilfe get() = bereich == "Familienhilfe"
}
