/*
 * Read-only holder of an integer id and seven string values; it defines no behaviour beyond
 * construction.
 */
package de.evmenix.unterwegs.ui

internal class JaAenderung(
    val id: Int,
    val art: String,
    val feld: String,
    val vorher: String,
    val nachher: String,
    val status: String,
    val wer: String,
    val am: String,
)
