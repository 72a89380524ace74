/*
 * An immutable contact record with optional phone and email and optional pending and changed
 * values.
 */
package de.evmenix.unterwegs.ui

/**
 * geaendert defaults to null, so callers may omit it; every other property must be passed.
 */
internal class JaKontakt(
    val id: Int,
    val name: String,
    val amt: String,
    val amtId: Int,
    val telefon: String?,
    val email: String?,
    val meine: Int,
    val emailWartet: Pair<Int, String>?,
    val emailWartetWer: String,
    val geaendert: Triple<String, String, String>? = null,
)
