/*
 * Renders the list row for index i. The shared alsLeitung state picks the contact's leitung or
 * direkt recipient and the title, and KontaktZeile receives a remembered OeffnenAktion.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.Kontakt
import de.evmenix.unterwegs.daten.Teamliste

// Eine Zeile der Kontaktliste auf der Seite für neue Nachrichten.
class ItemContentFunction(
	private val items: List<Kontakt>,
	private val teamleitung: String,
	private val onOeffnen: (Gespraech) -> Unit,
	private val t: Teamliste,
	private val alsLeitung: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		val kontakt = items[i]
		val empfaenger = if (alsLeitung.value) kontakt.leitung else kontakt.direkt
		// A contact with no recipient in the current mode emits no row.
		if (empfaenger == null) return
		// Als Leitung nennt der Titel das Team vor dem Namen.
		val titel = if (alsLeitung.value) "$teamleitung · ${kontakt.name}" else kontakt.name
		KontaktZeile(
			kontakt.name,
			aktion = remember(onOeffnen, t, empfaenger, titel) {
				OeffnenAktion(empfaenger, titel, onOeffnen, t)
			},
		)
	}
}
