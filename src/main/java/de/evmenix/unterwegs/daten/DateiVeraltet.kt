/*
 * Declares an internal exception that carries no message, cause or other data.
 */
package de.evmenix.unterwegs.daten

internal class DateiVeraltet : Exception()
