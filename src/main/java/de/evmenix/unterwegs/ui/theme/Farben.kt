package de.evmenix.unterwegs.ui.theme

import androidx.compose.ui.graphics.Color

// Schrift
/** Text. */
val tinte = Color(0xFF1F2933)
/** Leiser Text: Nebenangaben, Hinweise, abgeschaltete Zeichen. */
val tinteLeise = Color(0xFF5F6B76)

// Flächen und Linien
/** Hintergrund der Seiten. */
val grund = Color(0xFFF4F6F8)
/** Fläche einer Karte. */
val karte = Color(0xFFFFFFFF)
/** Rand einer Karte. */
val kartenlinie = Color(0xFFDCE1E6)
/** Trennlinie zwischen Zeilen. */
val trennlinie = Color(0xFFE8EBEE)
/** Rand von Feldern und Knöpfen. */
val rand = Color(0xFFB9C1C9)
/** Gefüllte, neutrale Fläche (Pillen, Felder, Ausgefallenes). */
val flaecheGefuellt = Color(0xFFE9EDF1)
/** Abdunkelnder Schleier hinter einem Fenster. */
val Schleier = Color(0x99000000)

// Markenblau
/** Blau der Marke: Knöpfe, Auswahl, Verweise. */
val famBlau = Color(0xFF1976D2)
/** Helles Blau: gewählte Flächen. */
val famBlauHell = Color(0xFFE3F2FD)
/** Dunkles (gedrücktes) Blau: Text und Zeichen auf hellem Grund. */
val famBlauGedrueckt = Color(0xFF0D47A1)
/** Akzent in voller Stärke. */
val akzentPrimaer = famBlau
/** Gedämpfter Akzent. */
val akzentGedaempft = Color(0xFF6A9BD1)
/** Ohne Akzent. */
val gedaempft = tinteLeise

// Zustände
val fehler = Color(0xFFC62828)
val fehlerGrund = Color(0xFFFDECEA)
val warnen = Color(0xFF9A5B00)
val warnenGrund = Color(0xFFFFF3DC)
val erledigt = Color(0xFF2E7D32)
/** Zähler-Plakette und die Jetzt-Linie im Kalender. */
val zahl = Color(0xFFD32F2F)
/** Kante der Termine im begleiteten Umgang. */
val umgangKante = Color(0xFF7E6BB5)

// Familie (Klientensicht)
val familieGruen = Color(0xFF2E7D5B)
val familieText = Color(0xFF1E5A41)
val familieFlaeche = Color(0xFFEAF5EF)
val familieRahmen = Color(0xFF5FA583)
val familieRand = Color(0xFFC5E1D2)
val familieWahl = Color(0xFFD3EDDF)
/** Ausgezogene Familie: grau statt grün. */
val familieAusFlaeche = Color(0xFFF1F2F3)
val familieAusRahmen = Color(0xFFC9CDD1)
val familieAusPille = Color(0xFF9AA1A8)
val familieAusLinie = Color(0xFFB0B6BC)

// Personen im Familien-Chat: kräftig und hell
val PersonTuerkis = Color(0xFF00838F)
val PersonTuerkisHell = Color(0xFFE0F4F5)
val PersonViolett = Color(0xFF6A3FA0)
val PersonViolettHell = Color(0xFFF0E9F8)

// Abwesenheitsarten
val artUrlaub = Color(0xFF2E9D5B)
val artKindKrank = Color(0xFFEF8A17)
val artKrankheit = Color(0xFFD32F2F)
val artSonderurlaub = Color(0xFF8E44AD)
val artFortbildung = Color(0xFF1976D2)
val artSonstiges = Color(0xFF78828C)

// Gezeichnetes
val schleifenGruen = Color(0xFF3C8C6E)
val MundGruen = Color(0xFF4E9A7A)

/** Farben einer Kachel: Fläche, Rand, Zahl und das runde Zeichenfeld. */
class Kachelton(val flaeche: Color, val rand: Color, val zahl: Color, val zeichen: Color)

val tonBlau = Kachelton(Color(0xFFF1F7FD), Color(0xFFBBD7F2), famBlauGedrueckt, famBlau)
val tonAmber = Kachelton(Color(0xFFFFF8EB), Color(0xFFF2D29B), warnen, Color(0xFFE08E0B))
val tonRot = Kachelton(Color(0xFFFDF1F0), Color(0xFFF1BDB8), fehler, Color(0xFFD84339))
val tonStill = Kachelton(karte, kartenlinie, tinteLeise, Color(0xFF8A949E))
