/*
 * Builds the side menu's rows as composables. MenueEintragModul emits the module entries in a
 * fixed order: absences first, then the hours, travel-cost and petty-cash rows only when their
 * conditions hold, then two rows that always show. Taps on those rows pass a Ziel to the caller's
 * onZiel. The settings and sign-out rows do not navigate; they only set a caller-owned
 * MutableState flag to true, which the caller must reset.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Kacheln
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.tinteLeise

/** The tappable entries of the side menu. */
@Composable
internal fun MenueEintragModul(
    ziel: Ziel,
    onZiel: (Ziel) -> Unit,
    kacheln: Kacheln?,
    sitzung: Sitzung,
) {
    // Stunden show when the billing tile is there or the user leads the day.
    val beiStunden = kacheln?.abrechnungDa == true || sitzung.tag?.leitung == true
    // Emitted with no condition and the only row here passed erste = true, so it always heads the
    // list.
    MenueZeile(
        wort = stringResource(R.string.abwesenheiten_kopf),
        zeichen = R.drawable.ic_sonne,
        aktiv = ziel == Ziel.Abwesenheit,
        erste = true,
    ) { onZiel(Ziel.Abwesenheit) }
    // With kacheln null the first operand is false, but the row still shows when
    // sitzung.tag?.leitung is true.
    if (beiStunden) {
        MenueZeile(
            wort = stringResource(R.string.ma_stunden),
            zeichen = R.drawable.ic_uhr,
            aktiv = ziel == Ziel.Stundenabrechnung,
        ) { onZiel(Ziel.Stundenabrechnung) }
    }
    // A null kacheln hides this row and the petty-cash row.
    if (kacheln != null && kacheln.fahrtkostenDa) {
        val offen = kacheln.fahrtenOffen
        // offen drives the count, the red flag and the sentence together. With offen = 0, rot is
        // false and satz is empty. With offen = 2, satz is anzahl's result for 2 with the singular
        // and plural of "Termin", plus " ohne Fahrt".
        MenueZeile(
            wort = stringResource(R.string.fk_titel),
            zeichen = R.drawable.ic_fk_auto,
            aktiv = ziel == Ziel.Fahrtkosten,
            zahl = offen,
            rot = offen > 0,
            satz = if (offen > 0) {
                "${anzahl(offen, "Termin", "Termine", "ein")} ohne Fahrt"
            } else {
                ""
            },
        ) { onZiel(Ziel.Fahrtkosten) }
    }
    if (kacheln != null && kacheln.handgeldDa) {
        MenueZeile(
            wort = stringResource(R.string.ap_handgeld),
            zeichen = R.drawable.ic_kachel_karte,
            aktiv = ziel == Ziel.Handgeld,
        ) { onZiel(Ziel.Handgeld) }
    }
    // Immer da.
    MenueZeile(
        wort = stringResource(R.string.wo_titel),
        zeichen = R.drawable.ic_kachel_landkarte,
        aktiv = ziel == Ziel.WoIstWer,
    ) { onZiel(Ziel.WoIstWer) }
    MenueZeile(
        wort = stringResource(R.string.ja_titel),
        zeichen = R.drawable.ic_ausweis,
        aktiv = ziel == Ziel.Jugendamt,
    ) { onZiel(Ziel.Jugendamt) }
}

/**
 * Tapping sets einstellungen to true instead of calling onZiel.
 */
@Composable
internal fun MenueEinstellungen(
    ziel: Ziel,
    einstellungenZeile: FocusRequester,
    einstellungen: MutableState<Boolean>,
) {
    // The highlight follows Ziel.Google, not a settings-specific Ziel.
    MenueZeile(
        wort = stringResource(R.string.menue_einstellungen),
        zeichen = R.drawable.ic_regler,
        aktiv = ziel == Ziel.Google,
        erste = true,
        modifier = Modifier.focusRequester(einstellungenZeile),
    ) { einstellungen.value = true }
}

/**
 * Only raises bestaetigen. Nothing here signs the user out.
 */
@Composable
internal fun MenueAbmelden(
    bestaetigen: MutableState<Boolean>,
) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button) { bestaetigen.value = true }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.abmelden_handy),
            color = tinteLeise,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
