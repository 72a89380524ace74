package de.evmenix.unterwegs.ui

/** Bestätigt die gemeldete Überschneidung über den Absender. */
internal suspend fun ueberschneidungFrageBestaetigen(absender: Absender) {
    // Suspends until bestaetigt returns; its exceptions propagate to the caller unchanged.
    absender.bestaetigt()
}
