package de.evmenix.unterwegs.daten

/**
 * Reine Regeln der Chat-Terminleiste.
 */
object ChatTermine {

    const val ANZAHL = 3

    /** Die passenden Vorschläge: nur das, was für diesen Empfänger gilt, bis zu
     *  [ANZAHL], in der gelieferten Reihenfolge. Leerer Empfänger -> "einzeln". */
    fun passende(termine: List<ChatTermin>, an: String): List<ChatTermin> {
        // Only an empty string falls back to "einzeln"; a string of spaces is matched as given.
        val empfaenger = an.ifEmpty { "einzeln" }
        // Filtering before take means ANZAHL counts matching entries only; an entry with an empty
        // an list never matches.
        return termine.filter { empfaenger in it.an }.take(ANZAHL)
    }

    /** [text] um die Kopiervorlage [t] erweitert, ohne den Text zu beschädigen.
     *  Die Zeile steht schon drin -> unverändert. Sonst in eine eigene Zeile,
     *  niemals vor den Text, nie mitten im Satz. */
    fun einfuegen(text: String, t: ChatTermin): String = when {
        // Substring test: a line already contained anywhere, even inside a longer line, leaves the
        // text unchanged.
        t.zeile in text -> text
        // Empty text gets no leading line break.
        text.isEmpty() || text.endsWith("\n") -> text + t.zeile
        else -> text + "\n" + t.zeile
    }

    /** Die Terminvorschläge aus [ids], deren Zeile wirklich im Entwurf steht. */
    fun drin(text: String, termine: List<ChatTermin>, ids: Collection<Int>): List<ChatTermin> =
        termine.filter { it.id in ids && it.zeile in text }

    /** Die IDs der im Entwurf stehenden Vorschläge, durch Kommas getrennt. */
    fun idListe(text: String, termine: List<ChatTermin>, ids: Collection<Int>): String =
        drin(text, termine, ids).joinToString(",") { it.id.toString() }

    /** Die im Entwurf stehenden Terminvorschläge, die *nicht* für [an] (den neuen
     *  Empfänger) gelten, sowie der Entwurfstext ohne ihre Zeilen. */
    fun wechsel(text: String, termine: List<ChatTermin>, ids: Collection<Int>, an: String): Wechsel {
        val drin = drin(text, termine, ids)
        // An empty recipient means "einzeln", as in passende.
        val empfaenger = an.ifEmpty { "einzeln" }
        val raus = drin.filter { empfaenger !in it.an }
        val neuerText = raus.fold(text) { t, termin -> ohneZeile(t, termin.zeile) }
        // Subtracting by data-class equality drops every equal copy from drin, not just one.
        return Wechsel(neuerText, drin - raus.toSet(), raus)
    }

    /** [text] ohne [zeile] samt ihrem Zeilenumbruch. */
    internal fun ohneZeile(text: String, zeile: String): String = when {
        // Trailing break first, so removing the last line "Z" from "a\nZ" still yields "a" without
        // a dangling break.
        text.contains(zeile + "\n") -> text.replaceFirst(zeile + "\n", "")
        text.contains("\n" + zeile) -> text.replaceFirst("\n" + zeile, "")
        else -> text.replaceFirst(zeile, "")
    }

    data class Wechsel(val text: String, val bleiben: List<ChatTermin>, val raus: List<ChatTermin>)
}
