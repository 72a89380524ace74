/*
 * Immutable family header whose termine defaults to an empty list, so callers may omit it.
 */
package de.evmenix.unterwegs.daten

data class FamilienKopf(
    val fall: Int,
    val name: String,
    val fallName: String,
    val darf: Boolean,
    val eltern: List<FamilienPerson>,
    val zusammenNein: String?,
    val kernzeit: Boolean,
    val termine: List<ChatTermin> = emptyList()
)
