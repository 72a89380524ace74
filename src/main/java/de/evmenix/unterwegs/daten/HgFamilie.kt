package de.evmenix.unterwegs.daten

/** Eine Familie. */
data class HgFamilie(
    val id: Int,
    val familie: String,
    /** `false` = Hinweisfamilie ohne eigene Sitzungen. */
    val eigene: Boolean = true,
    /** Name fremder Fachkräfte (nur Teamleitungs-Hinweisliste). */
    val fachkraft: String? = null,
    val karte: String,
    val stand: Double?,
    val standUm: String?,
    val abhebungen: List<HgAbhebung>,
    val zeilen: List<HgZeile>,
    /** Leistungskopf für den Ausdruck (z. B. "KBF kind.jugendpsy"). HTML-Form. */
    val kopf: String? = null,
    /** Umsatzlinien; leer = der flache Umsatz als einzige Linie. HTML-Form. */
    val abschnitte: List<HgAbschnitt> = emptyList(),
    val frueher: Int = 0,
    val leer: String? = null,
    val altbestand: String? = null,
    val altbestandVersteckt: Boolean = false,
    /** Offene Folgetermine ab heute. */
    val termine: List<HgTermin> = emptyList(),
    /** `tbl_stid.Karte = 0` — Krankmeldung/Pause/Archiv. */
    val ohneKarte: Boolean = false,
)
