/*
 * Value type with required name and rolle; telefon and erreichbar may be null.
 */
package de.evmenix.unterwegs.daten

data class Person(
    val name: String,
    val rolle: String,
    val telefon: String?,
    val erreichbar: String?,
)
