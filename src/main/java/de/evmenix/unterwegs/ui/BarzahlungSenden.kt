package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Beleg
import de.evmenix.unterwegs.daten.HgFamilie
import de.evmenix.unterwegs.daten.Sitzung
import java.io.File

/** Sendet eine Barzahlung und danach – nur mit deren Id – den Bon, falls einer gewählt ist. */
@Suppress("LongParameterList")
private suspend fun barzahlungSenden(
    sitzung: Sitzung,
    fam: Int,
    eigen: Boolean,
    ab: String,
    t: String,
    betrag: MutableState<String>,
    zweck: MutableState<String>,
    termin: MutableState<Int>,
    onFertig: (String, List<HgFamilie>?) -> Unit,
    fertigMit: String,
    fertigWartet: String,
    fehler: MutableState<String>,
    bonPfad: MutableState<String?>,
    fertigOhne: String,
    bonName: MutableState<String>,
    bonMime: MutableState<String>,
    fertigMitNr: String,
    keinNetz: String,
    serverFehler: String,
    sendet: MutableState<Boolean>,
) {
    // For the own family the other family is sent as an empty string, not `ab`.
    val familie = if (eigen) "" else ab
    // A decimal comma becomes a dot, so "12,50" is sent as "12.50".
    val betragPunkt = betrag.value.replace(',', '.')
    val zweckGetrimmt = zweck.value.trim()
    val termin = termin.value
    sitzung.barEintragen(fam, familie, t, betragPunkt, zweckGetrimmt, eigen, termin)
        .onSuccess { eingetragen ->
            val ergebnis = eingetragen.ergebnis
            val id = eingetragen.id
            val stand = eingetragen.stand
            // A rejected entry only sets the error. No receipt is sent.
            if (!ergebnis.ok) {
                fehler.value = ergebnis.meldung
                return@onSuccess
            }
            val pfad = bonPfad.value
            // Without a chosen receipt or a returned id, finish with the entry's message, or
            // `fertigOhne` if it is blank.
            if (pfad == null || id == null) {
                onFertig(ergebnis.meldung.ifBlank { fertigOhne }, stand)
                return@onSuccess
            }
            val bon = Beleg(File(pfad).readBytes(), bonName.value, bonMime.value)
            // The file is read before it is deleted and the path is cleared, whatever `barBon`
            // then returns.
            File(pfad).delete()
            bonPfad.value = null
            // `#NR#` in `fertigMitNr` is replaced by the entry number when one exists.
            when (val b = sitzung.barBon(id, bon)) {
                is Sitzung.BonStand.Da -> onFertig(
                    eingetragen.nr?.let { fertigMitNr.replace("#NR#", it) } ?: fertigMit,
                    b.familien ?: stand,
                )
                Sitzung.BonStand.Wartet -> onFertig(fertigWartet, stand)
                is Sitzung.BonStand.Abgelehnt -> onFertig("${ergebnis.meldung.ifBlank { fertigOhne }} ${b.meldung}", stand)
                is Sitzung.BonStand.Fehler -> onFertig(ergebnis.meldung.ifBlank { fertigOhne }, stand)
            }
        }.onFailure { fehler.value = if (it.ohneNetz()) keinNetz else serverFehler }
    // Runs after success and failure alike, so the send flag is reset.
    sendet.value = false
}
