package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung
import java.time.LocalDate

/// Lädt einen fehlenden Tag vor, sofern er nicht der gewählte ist.
suspend fun tagVorladenWennFehlt(
    fehlt: Boolean,
    d: LocalDate,
    gewaehlt: LocalDate,
    sitzung: Sitzung,
) {
    // d is sent as ISO text (yyyy-MM-dd).
    if (fehlt && d != gewaehlt) sitzung.tagVorladen(d.toString())
}
