package de.evmenix.unterwegs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Kacheln
import de.evmenix.unterwegs.daten.Sitzung

/**
 * Each click lambda is remembered per schliessenUnd, so it is rebuilt only when that callback
 * changes.
 */
@Composable
internal fun MenueKachelnInhalt(
    kacheln: Kacheln?,
    ziel: Ziel,
    schliessenUnd: (Ziel) -> Unit,
    sitzung: Sitzung,
) {
    // Kacheln (Aufgaben, Vertretungen, Monat) als Inhalt des Menüs.
    val offen = kacheln?.aufgabenFaellig ?: 0
    val gesamt = kacheln?.aufgabenOffen ?: 0
    // The badge shows the due count when any task is due, otherwise the open total, and hasDue
    // marks only the first case. With 2 due of 5 open it shows 2; with 0 due of 5 it shows 5.
    MenueZeile(stringResource(R.string.menue_alle_aufgaben), R.drawable.ic_haken, ziel == Ziel.Aufgaben,
        count = if (offen > 0) offen else gesamt,
        hasDue = offen > 0,
        subtitle = when {
            // The suffix resource depends on whether exactly one task is due.
            offen > 0 -> "${anzahl(offen, "Aufgabe", "Aufgaben")} " + stringResource(if (offen == 1) R.string.menue_faellig_eine else R.string.menue_faellig_mehr)
            gesamt > 0 -> stringResource(R.string.ap_aufgaben_offen, anzahl(gesamt, "Aufgabe", "Aufgaben"))
            else -> ""
        },
        emphasized = true,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Aufgaben) } },
    )

    // Vertretungen: offene Anfragen gehen vor noch nicht besetzten Terminen.
    val (vertAnzahl, vertDringend, vertZeile) = when {
        // Without tiles the row still appears, with count 0 and no subtitle.
        kacheln == null -> Triple(0, false, "")
        // Requests win over gaps even when both are nonzero, and only requests set hasDue. With 3
        // requests and 4 gaps the row shows 3.
        kacheln.anfragen > 0 -> Triple(kacheln.anfragen, true,
            stringResource(R.string.ap_vertretung_anfragen, anzahl(kacheln.anfragen, "Anfrage", "Anfragen")))
        kacheln.luecken > 0 -> Triple(kacheln.luecken, false,
            stringResource(R.string.ap_vertretung_luecken, anzahl(kacheln.luecken, "Termin", "Termine", ein = "ein")))
        else -> Triple(0, false, "")
    }
    MenueZeile(stringResource(R.string.menue_vertretungen), R.drawable.ic_kachel_users, ziel == Ziel.Vertretungen,
        count = vertAnzahl, hasDue = vertDringend, subtitle = vertZeile,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Vertretungen) } },
    )

    // Monatsabrechnung nur, wenn eine da ist oder der Tag eine Leitung hat.
    if (kacheln?.abrechnungDa == true || sitzung.tag?.leitung == true) {
        // Highlighted only when a statement exists but its short text is empty; with null kacheln
        // it stays off.
        MenueZeile(stringResource(R.string.ma_monat), R.drawable.ic_uhr, ziel == Ziel.Monatsabrechnung,
            subtitle = kacheln?.abrechnungSatz ?: "",
            hint = kacheln?.abrechnungKurz ?: "",
            highlighted = kacheln?.abrechnungDa == true && kacheln.abrechnungKurz.isEmpty(),
            onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Monatsabrechnung) } },
        )
    }
}

/** Zeile für „alle Klienten". */
@Composable
internal fun MenueAlleKlientenZeile(aktuell: Ziel, schliessenUnd: (Ziel) -> Unit) {
    MenueZeile(
        stringResource(R.string.fa_alle), R.drawable.ic_klienten,
        selected = aktuell == Ziel.AlleKlienten,
        emphasized = true,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.AlleKlienten) } },
    )
}

// Anfangswert der Schalter in MenueSeite.
private fun newMenueSeiteFlag(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Resets the flag to its initial false.
 */
private fun MutableState<Boolean>.closeMenueSeiteFlag() {
    value = false
}

// Gibt dem Bereich einen Pane-Titel für Screenreader.
private fun setPaneTitleSemantics(title: String, properties: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
    properties.paneTitle = title
}

// Leerer Block für clearAndSetSemantics: der Bereich bekommt keine eigene Semantik.
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.noopClearAndSetSemantics() {
}
