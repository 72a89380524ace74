package de.evmenix.unterwegs.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Kacheln
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt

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
    // The badge shows the due count when any task is due, otherwise the open total, and rot
    // marks only the first case. With 2 due of 5 open it shows 2; with 0 due of 5 it shows 5.
    MenueZeile(stringResource(R.string.menue_alle_aufgaben), R.drawable.ic_haken, ziel == Ziel.Aufgaben,
        zahl = if (offen > 0) offen else gesamt,
        rot = offen > 0,
        satz = when {
            // The suffix resource depends on whether exactly one task is due.
            offen > 0 -> "${anzahl(offen, "Aufgabe", "Aufgaben")} " + stringResource(if (offen == 1) R.string.menue_faellig_eine else R.string.menue_faellig_mehr)
            gesamt > 0 -> stringResource(R.string.ap_aufgaben_offen, anzahl(gesamt, "Aufgabe", "Aufgaben"))
            else -> ""
        },
        erste = true,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Aufgaben) } },
    )

    // Vertretungen: offene Anfragen gehen vor noch nicht besetzten Terminen.
    val (vertAnzahl, vertDringend, vertZeile) = when {
        // Without tiles the row still appears, with count 0 and no subtitle.
        kacheln == null -> Triple(0, false, "")
        // Requests win over gaps even when both are nonzero, and only requests set rot. With 3
        // requests and 4 gaps the row shows 3.
        kacheln.anfragen > 0 -> Triple(kacheln.anfragen, true,
            stringResource(R.string.ap_vertretung_anfragen, anzahl(kacheln.anfragen, "Anfrage", "Anfragen")))
        kacheln.luecken > 0 -> Triple(kacheln.luecken, false,
            stringResource(R.string.ap_vertretung_luecken, anzahl(kacheln.luecken, "Termin", "Termine", ein = "ein")))
        else -> Triple(0, false, "")
    }
    MenueZeile(stringResource(R.string.menue_vertretungen), R.drawable.ic_kachel_users, ziel == Ziel.Vertretungen,
        zahl = vertAnzahl, rot = vertDringend, satz = vertZeile,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Vertretungen) } },
    )

    // Monatsabrechnung nur, wenn eine da ist oder der Tag eine Leitung hat.
    if (kacheln?.abrechnungDa == true || sitzung.tag?.leitung == true) {
        // Highlighted only when a statement exists but its short text is empty; with null kacheln
        // it stays off.
        MenueZeile(stringResource(R.string.ma_monat), R.drawable.ic_uhr, ziel == Ziel.Monatsabrechnung,
            satz = kacheln?.abrechnungSatz ?: "",
            kurz = kacheln?.abrechnungKurz ?: "",
            haken = kacheln?.abrechnungDa == true && kacheln.abrechnungKurz.isEmpty(),
            onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.Monatsabrechnung) } },
        )
    }
}

/** Zeile für „alle Klienten". */
@Composable
internal fun MenueAlleKlientenZeile(aktuell: Ziel, schliessenUnd: (Ziel) -> Unit) {
    MenueZeile(
        stringResource(R.string.fa_alle), R.drawable.ic_klienten,
        aktiv = aktuell == Ziel.AlleKlienten,
        erste = true,
        onClick = remember(schliessenUnd) { { schliessenUnd(Ziel.AlleKlienten) } },
    )
}

/**
 * Das Seitenmenü: Kopf mit Schließen-Knopf ([zuKnopf] bekommt den Fokus), die Kacheln, alle
 * Klienten, die übrigen Einträge, Einstellungen und Abmelden. Die Einstellungen liegen als eigene
 * Ebene darüber; Zurück schließt zuerst sie.
 */
@Composable
fun MenueSeite(
    sitzung: Sitzung,
    ziel: Ziel,
    zuKnopf: FocusRequester,
    schliessenUnd: (Ziel) -> Unit,
    onZu: () -> Unit,
) {
    val einstellungen = remember { newMenueSeiteFlag() }
    val abmelden = remember { newMenueSeiteFlag() }
    val einstellungenZeile = remember { FocusRequester() }
    val einstellungenZu = remember { FocusRequester() }
    val titel = stringResource(R.string.menue)
    // Die Zahlen der Kacheln frisch holen, sobald das Menü aufgeht.
    LaunchedEffect(Unit) { sitzung.kachelnLaden() }
    BackHandler(einstellungen.value) { einstellungen.closeMenueSeiteFlag() }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .background(flaecheGefuellt)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .semantics { setPaneTitleSemantics(titel, this) }
                // Unter den Einstellungen bleibt das Menü für Bedienhilfen stumm.
                .then(if (einstellungen.value) Modifier.clearAndSetSemantics { noopClearAndSetSemantics() } else Modifier),
        ) {
            MenueKopf(titel, stringResource(R.string.menue_schliessen), zuKnopf, onZu)
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Karte { MenueKachelnInhalt(sitzung.kacheln, ziel, schliessenUnd, sitzung) }
                // Alle Klienten sieht nur die Leitung (der Server gibt sie nur ihr).
                if (sitzung.tag?.leitung == true) Karte { MenueAlleKlientenZeile(ziel, schliessenUnd) }
                Karte { MenueEintragModul(ziel, schliessenUnd, sitzung.kacheln, sitzung) }
                Karte { MenueEinstellungen(ziel, einstellungenZeile, einstellungen) }
                MenueAbmelden(abmelden)
            }
        }
        if (einstellungen.value) {
            EinstellungenSeite(sitzung, einstellungenZu, schliessenUnd, { einstellungen.closeMenueSeiteFlag() })
        }
    }
    if (abmelden.value) AbmeldenFrage(sitzung) { abmelden.closeMenueSeiteFlag() }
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
