/*
 * Bundles a Familie with its nullable anschrift and a list of Person entries.
 */
package de.evmenix.unterwegs.daten

data class FamilieGanz(
    val familie: Familie,
    val anschrift: String?,
    val personen: List<Person>
)
