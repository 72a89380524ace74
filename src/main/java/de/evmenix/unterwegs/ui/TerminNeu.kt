package de.evmenix.unterwegs.ui

/** Unterseite zum Anlegen eines neuen Termins am gegebenen Tag. */
data class TerminNeu(val tag: String, val von: String, val bis: String = "", val fk: Int = 0) : Unterseite
