package de.evmenix.unterwegs.ui

/** Wohin das Menü führt: die Seiten der Menüeinträge und die Reiter des Hauptgerüsts. */
enum class Ziel {
    Aufgaben,
    Notieren,
    Vertretungen,
    Handgeld,
    Fahrtkosten,
    Jugendamt,
    Abwesenheit,
    Google,
    StandortHinweise,
    WoIstWer,
    Monatsabrechnung,
    Stundenabrechnung,
    Arbeitsplatz,
    Klienten,
    AlleKlienten,
    Dokumentationen,
    Nachrichten,
}
