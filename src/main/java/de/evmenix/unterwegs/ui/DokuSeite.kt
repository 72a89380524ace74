package de.evmenix.unterwegs.ui

/**
 * Sealed, so every page kind is one of the nested data classes, and a `when` over it can be
 * exhaustive with no else branch.
 */
sealed interface DokuSeite {
    val titel: String
    /**
     * This is the only kind whose title may be left out; titel and bereich then default to empty
     * strings.
     */
    data class Verlauf(val akte: String, override val titel: String = "", val bereich: String = "") : DokuSeite
    data class Eintrag(val id: String, override val titel: String) : DokuSeite
    data class Nachtragen(
        val akte: String, override val titel: String,
        val tag: String = "", val von: String = "", val bis: String = "",
        val ohneFh: Boolean = false, val ohneUmgang: Boolean = false,
        val fk: Int = 0
    ) : DokuSeite
    data class Unterlagen(val akte: String, override val titel: String, val bereich: String) : DokuSeite
    data class Unterlage(val akte: String, val datei: String, override val titel: String, val wasserzeile: String) : DokuSeite
    data class Kontakt(val id: Int, override val titel: String) : DokuSeite
    /**
     * Blatt, Frage and Ausfall carry the same fields but are separate classes, so values of
     * different kinds never compare equal.
     */
    data class Blatt(val bereich: String, val id: Int, override val titel: String) : DokuSeite
    data class Frage(val bereich: String, val id: Int, override val titel: String) : DokuSeite
    data class Ausfall(val bereich: String, val id: Int, override val titel: String) : DokuSeite
}
