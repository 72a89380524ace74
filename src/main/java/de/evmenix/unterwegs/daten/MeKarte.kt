package de.evmenix.unterwegs.daten

/**
 * Eine Karte: ihr Name, wer (und wann) zuletzt sprach und wie viel ungelesen ist.
 */
data class MeKarte(
    val zeile: Int,
    val art: String,
    val name: String,
    val fall: String,
    val kuerzel: String,
    val ungelesen: Int,
    val wartet: Boolean,
    val letzte: String,
    val letzteIch: Boolean,
    val letzteAm: String?,
    val darf: Boolean,
    val chip: String,
    val hinweis: String,
    val knopf: String,
    val unter: String,
    val leer: String,
    val nur: String,
    val kopf: String = "",
    val kopfRest: String = "",
    val fallId: Int = 0,
) {
    /** Offline-Gespräch für diese Karte mit `id` -1; Titel ist [kopf], sonst [name]. */
    fun alsGespraech(): KlientGespraech =
        KlientGespraech(
            ME_PERSON,
            zeile,
            kopf.ifBlank { name },
            kuerzel,
            "",
            false,
            letzte,
            letzteIch,
            if (letzteIch) "*" else "",
            letzteAm,
            ungelesen,
            0,
            false,
            false,
            false,
            true,
        )
}
