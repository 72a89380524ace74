package de.evmenix.unterwegs.daten

/** Was das Prüfen auf der Warte-Seite ergibt: freigeschaltet, noch nicht, oder kein Netz. */
enum class Warteraum { Frei, NochNicht, KeinNetz }
