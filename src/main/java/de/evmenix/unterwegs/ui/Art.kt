/*
 * Lists the kinds of absence as constants, each tying a lowercase key string to a title and a
 * subtitle string resource.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.R

/** Art einer Abwesenheit: Schlüssel, Titel, Untertitel und ob es eine Krankmeldung ist. */
internal enum class Art(val wert: String, val wort: Int, val unter: Int, val krank: Boolean) {
    Krank("krankheit", R.string.ab_krank, R.string.ab_krank_unter, true),
    /**
     * Shares its subtitle resource with Krank, and these two are the only entries with krank set
     * to true.
     */
    KindKrank("kindkrank", R.string.ab_kindkrank, R.string.ab_krank_unter, true),
    Urlaub("urlaub", R.string.ab_urlaub, R.string.ab_urlaub_unter, false),
    Sonderurlaub("sonderurlaub", R.string.ab_sonderurlaub, R.string.ab_sonderurlaub_unter, false),
    Fortbildung("fortbildung", R.string.ab_fortbildung, R.string.ab_fortbildung_unter, false),
}
