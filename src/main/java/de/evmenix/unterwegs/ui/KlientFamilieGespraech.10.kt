package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.FamilienEinzel
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.GelesenVon
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.ui.theme.tinteLeise

/**
 * Eintrag einer Person in der Gelesen-Zeile: Vorname, dann das Wort mit der Zeit des Lesens,
 * oder der Ersatztext, wenn die Person noch nicht gelesen hat.
 */
private fun gelesenZeileEintrag(ohneZeit: String, gelesenWort: String, g: GelesenVon): CharSequence {
    // A person without a read time gets the fallback text instead of the word and time.
    val zeit = g.am?.let { "$gelesenWort ${kurzZeit(it)}" } ?: ohneZeit
    return "${g.vorname} $zeit"
}

private fun kurzZeit(iso: String): String {
    val tag = tagVon(iso)
    // Today's messages and unparseable timestamps show only the clock time. Older ones get a short
    // day label of at most six characters plus a space before the time.
    val datum = when {
        tag == null -> ""
        tag == java.time.LocalDate.now() -> ""
        else -> kurzTag(iso).take(6) + " "
    }
    return "$datum${uhrzeit(iso)}"
}

@Composable
internal fun FamEinzel(
    e: FamilienEinzel,
    eltern: List<FamilienPerson>,
    rueckmeldungOffen: Boolean,
    oeffneMenue: (KlientEintrag.Nachricht) -> Unit,
    aktion: (KlientEintrag.Rueckmeldung, String) -> Unit,
) {
    val farbe = personFarbe(eltern, e.person).stark
    // Without a mark for this person the list stays empty.
    val marke = listOfNotNull(markeVon(eltern, e.person))
    when (val eintrag = e.e) {
        is KlientEintrag.Nachricht -> {
            val nachricht = eintrag
            Column {
                val zeile = if (nachricht.ich) {
                    // Ohne Autor steht die Fachkraft allgemein.
                    val ich = nachricht.autor.takeIf { !it.isNullOrBlank() } ?: stringResource(R.string.kf_fachkraft)
                    if (e.anBeide) stringResource(R.string.kf_an_beide_einzeln, ich) else stringResource(R.string.kf_an_person, ich, e.vorname)
                } else {
                    stringResource(R.string.kf_an_fachkraft, e.vorname)
                }
                // Fremde Nachrichten markieren den Absender, eigene die Empfänger.
                val autorMarken = if (nachricht.ich) emptyList() else marke
                // Own messages to both mark every parent as recipient.
                val empfaengerMarken = if (!nachricht.ich) emptyList() else if (e.anBeide) marken(eltern) else marke
                WerAnWen(zeile, nachricht.ich, autorMarken = autorMarken, empfaengerMarken = empfaengerMarken)
                // An beide: erst gelesen, wenn jede Person sie gelesen hat.
                val anzeige = if (e.anBeide) {
                    // For a message to both, it shows as read only once every entry in gelesenJe
                    // has a time, and an empty gelesenJe also counts as read. The partial state is
                    // turned off because the line below the bubble shows who has read it. The
                    // author is cleared because the header line above already names them.
                    nachricht.copy(autor = "", gelesen = e.gelesenJe.all { it.am != null }, teilweiseGelesen = false)
                } else {
                    nachricht.copy(autor = "")
                }
                // Only messages from others get a border in the person's colour.
                KlientBlase(
                    text = anzeige, vorname = e.vorname, vorBorder = if (nachricht.ich) null else farbe,
                    oeffneMenue = { oeffneMenue(eintrag) },
                )
                // An beide: wer die Nachricht schon gelesen hat, steht unter der Blase.
                if (e.anBeide && e.gelesenJe.isNotEmpty()) {
                    Text(gelesenZeile(e.gelesenJe), color = tinteLeise, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth().padding(end = 4.dp))
                }
            }
        }
        is KlientEintrag.Rueckmeldung -> {
            Column {
                WerAnWen(stringResource(R.string.kf_an_fachkraft, e.vorname), false, autorMarken = marke)
                RueckmeldungKarte(eintrag, erlaubeAktionen = rueckmeldungOffen, aktion = { aktion(eintrag, it) })
            }
        }
        is KlientEintrag.Vermerk -> {
            Column {
                WerAnWen(stringResource(R.string.kf_gespraech_mit, e.vorname), false, autorMarken = marke)
                VermerkZeile(eintrag)
            }
        }
    }
}
