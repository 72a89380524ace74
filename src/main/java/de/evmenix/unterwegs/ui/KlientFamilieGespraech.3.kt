package de.evmenix.unterwegs.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.ElternEintrag
import de.evmenix.unterwegs.daten.FamilienEinzel
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.KlientEintrag
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Inhalt der Familienliste: Hinweise zu Personen ohne Portalzugang, danach Tagestrenner und Eintraege.
private fun LazyListScope.klientLazyContent(
    kinder: List<FamilienPerson>, eintraege: List<Any>,
    mein: String, ich: String, ich2: String,
    scope: CoroutineScope, sitzung: Sitzung, burlKlient: String,
    giga: KlientGespraech, token: String,
    merk: MutableState<Boolean>, offen: MutableState<FamBlatt>, antwortOffen: MutableState<KlientEintrag.Rueckmeldung?>,
    sendet: MutableState<String?>, fehler: MutableState<String?>,
    auswahl: MutableState<String?>, ziel: MutableState<String?>) {
    // Personen ohne Portalzugang bekommen eine Hinweiszeile.
    kinder.filter { !it.portalAktiv }.forEach { k ->
        item(key = "z${k.person}") {
            // Each person without portal access gets exactly one hint, keyed by person.
            Hinweiszeile(stringResource(R.string.kk_kein_zugang_satz, k.name))
        }
    }

    // Each key is prefixed by its kind, so entries of different kinds with equal ids stay
    // distinct. Compose rejects duplicate keys in one list.
    items(eintraege.size, key = { i ->
        when (val t = eintraege[i]) {
            is FamilienEinzel -> when (val e = t.e) {
                is KlientEintrag.Nachricht -> "n${e.id}"
                is KlientEintrag.Rueckmeldung -> "r${e.id}"
                is KlientEintrag.Vermerk -> "v${e.id}"
            }
            is ElternEintrag -> "e${t.id}"
            else -> "t$t"
        }
    }) { i ->
        when (val t = eintraege[i]) {
            is LocalDate -> Tagestrenner(tagWort(t, mein, ich, ich2))
            is FamilienEinzel -> {
                val z = zeigeEinzel(merk)
                // This is remembered per entry, so the callback keeps the first name that belongs
                // to this row.
                val aendern = remember(t) {
                    { n: KlientEintrag.Nachricht ->
                        setBlatt(offen, FamBlatt.Zurueck(n, t.vorname))
                    }
                }
                // This is remembered without `t` because it only uses the entry it is handed. The
                // same callback can serve every row until the session or endpoint changes.
                val antworten = remember(scope, sitzung, burlKlient, giga, token) {
                    { r: KlientEintrag.Rueckmeldung, wahl: String ->
                        // Eine Absage wird erst nachgefragt, alles andere direkt gesendet.
                        if (wahl == "absagen") setRueckmeldung(antwortOffen, r)
                        else einzelTun(scope, merk, sendet, fehler, sitzung, burlKlient, giga,
                            auswahl, ziel, token,
                            "rueckmeldung/${r.id}",
                            JSONObject().put("aktion", wahl))
                    }
                }
                FamEinzel(t, kinder, z, aendern, antworten)
            }
            is ElternEintrag -> {
                val z = zeigeEinzel(merk)
                val beantworten = remember(t) {
                    { zusagen: Boolean -> setBlatt(offen, FamBlatt.Freigabe(t, zusagen)) }
                }
                ElternBlase(t, kinder, z, beantworten)
            }
            else -> {}
        }
    }
}

// Aenderungen werden von Screenreadern hoeflich angesagt.
private fun SemanticsPropertyReceiver.hoeflichAnsagen() {
    // Polite waits until the current announcement has finished.
    liveRegion = LiveRegionMode.Polite
}

// "zusammen" mit vorhandenem gemeinsamen Termin schaltet nur um, sonst wird der Termin gewechselt.
private fun terminGewaehlt(
    gemeinsam: String?, offenState: MutableState<Boolean>, ziel: MutableState<String?>,
    fehler: MutableState<String?>, zusammen: MutableState<Boolean>, wahl: MutableState<String>,
    auswahl: MutableState<String?>, burlKlient: String, liste1: List<Any>, liste2: List<Any>,
    context: Context, liste3: List<Any>, zustand1: MutableState<Any?>, zustand2: MutableState<Any?>,
    zustand3: MutableState<Any?>, w: String) {
    // The menu, target and error are reset before either branch, so no stale error remains after a
    // new choice.
    setOffen(offenState, false)
    setZiel(ziel, null)
    setFehler(fehler, null)
    // This only switches when a shared appointment already exists. Otherwise "zusammen" takes the
    // else branch and is loaded like any other choice.
    if (w == "zusammen" && gemeinsam != null) {
        setZusammen(zusammen, true)
    } else {
        setWahl(wahl, w)
        // The earlier selection is cleared before loading, so it does not carry over to the new
        // appointment.
        setAuswahl(auswahl, null)
        setZusammen(zusammen, false)
        terminWechsel(burlKlient, liste1, liste2, context, liste3, zustand1, zustand2, zustand3, w)
    }
}

private fun sucheKuerzen(suche: MutableState<String>, it: String) {
    // Search text is capped at 500 characters.
    setSuche(suche, it.take(500))
}

private fun vorname(it: FamilienPerson): CharSequence = it.vorname

// Eingaben werden auf 4000 Zeichen begrenzt; eine unveraenderte Vorlage gilt danach nicht mehr als gewaehlt.
private fun eingabeGeaendert(
    vorlage: String?, eingabe: MutableState<TextFieldValue>, offenState: MutableState<Boolean>,
    auswahl: MutableState<String?>, it: TextFieldValue) {
    // `copy` keeps the rest of the field value and cuts only the text. For example, 4500
    // characters become the first 4000.
    setEingabe(eingabe, if (it.text.length > 4000) it.copy(text = it.text.take(4000)) else it)
    setOffen(offenState, false)
    if (auswahlText(auswahl) == vorlage) {
        setAuswahl(auswahl, null)
    }
}

@Composable
private fun EingabeTitel(titel: String?, ersatz: String) {
    // A missing title shows the fallback text, cut to a single line.
    Text(titel ?: ersatz, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
private fun PersonKreis(eltern: List<FamilienPerson>, person: FamilienPerson) {
    Personenkreis(kuerzel(eltern, person), personFarbe(eltern, person.person).stark)
}

@Composable
private fun TerminKreise(eltern: List<FamilienPerson>, wahl: MutableState<String>) {
    Kreise(eltern, terminModus(wahl) == "zusammen")
}
