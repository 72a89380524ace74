package de.evmenix.unterwegs.daten

/** Ein Eintrag in einem Faden ([MeFaden]). [fachkraft] markiert Einträge einer Fachkraft;
 * [text] ist der lesbare Text des Eintrags. */
data class MeEintrag(
    val id: Int, val am: String?, val fachkraft: Boolean,
    val wer: String, val text: String, val datei: String, val notiz: String,
)
