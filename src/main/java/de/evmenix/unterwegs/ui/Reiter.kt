package de.evmenix.unterwegs.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import de.evmenix.unterwegs.R

/** Die Reiter der Arbeitsoberfläche mit Beschriftung und Symbol. */
enum class Reiter(val wort: Int, val zeichen: Int) {
	/**
	 * Termine shows the workplace label and home icon.
	 */
	Termine(R.string.reiter_arbeitsplatz, R.drawable.ic_home),
	Nachrichten(R.string.reiter_nachrichten, R.drawable.ic_nachrichten),
	Dokumentation(R.string.reiter_dokumentation, R.drawable.ic_dokumentation),
	Klienten(R.string.reiter_klienten, R.drawable.ic_klienten),
	;

	/** Die Zahl am Symbol des Reiters; das Hauptgerüst setzt sie (Nachrichten: Ungelesenes). */
	var anzahl by mutableIntStateOf(0)

	/** Die Kennung des Reiters (testTag) ist seine Beschriftung. */
	val erkennung: Int get() = wort
}
