/*
 * Lists the user's own appointments that still lack documentation and opens the matching page for
 * each. DokumentationReiter starts out loading and runs dokumentationReiterLaden once; that
 * function fetches "doku" through the Sitzung and fills the list and the offline flag. Each entry
 * is drawn by OffeneDoku. A tap maps its JSON through seiteFuer to a Kontakt, Frage or Blatt page,
 * and the Akte button, when present, opens the family's Verlauf.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.ui.theme.karte
import de.evmenix.unterwegs.ui.theme.kartenForm
import de.evmenix.unterwegs.ui.theme.kartenlinie
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Der Reiter Dokumentation: die eigenen Termine, deren Dokumentation noch fehlt. Ein Tipp öffnet
 * die passende Seite (Frage, Kontakt oder Blatt), „Akte" den Verlauf der Familie.
 */
@Composable
fun DokumentationReiter(sitzung: Sitzung, innen: PaddingValues, hinweis: String?, onSeite: (DokuSeite) -> Unit) {
    // Bis zur ersten Antwort gilt die Liste als ladend, damit nicht kurz „alles dokumentiert" steht.
    val laedt = remember { mutableStateOf(true) }
    // Holds the last list that loaded; a failed load leaves it unchanged.
    val liste = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // When set, the offline message is shown above whatever list is still present.
    val ohneNetz = remember { mutableStateOf(false) }
    // Keyed on Unit, so the list loads once each time the tab enters composition; this tab has no
    // refresh of its own.
    LaunchedEffect(Unit) { dokumentationReiterLaden(sitzung, laedt, liste, ohneNetz) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(innen)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An optional confirmation passed in by the caller, shown above everything else.
        hinweis?.let { Bestaetigung(it) }
        if (ohneNetz.value) Meldung(stringResource(R.string.dk_ohne_netz))
        // Order matters: an empty list while loading shows the waiting text, an empty list online
        // shows the empty state, and an empty list offline hits no branch at all.
        when {
            liste.value.isEmpty() && laedt.value -> Leerzustand(stringResource(R.string.dk_noch_nichts))
            // Ohne Netz und ohne Liste steht nur die Meldung.
            liste.value.isEmpty() && !ohneNetz.value ->
                Leerzustand(stringResource(R.string.dk_leer_titel), stringResource(R.string.dk_leer_text))
            // With entries present they are shown under the heading, even if the last load failed.
            liste.value.isNotEmpty() -> {
                Text(
                    stringResource(R.string.dokumentation_fehlt),
                    color = tinte,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                liste.value.forEach { e -> OffeneDoku(e, onSeite) }
            }
        }
    }
}

/** Lädt die offenen Dokumentationen; scheitert es, bleibt die bisherige Liste stehen. */
internal suspend fun dokumentationReiterLaden(
    sitzung: Sitzung,
    laedt: MutableState<Boolean>,
    liste: MutableState<List<JSONObject>>,
    ohneNetzZustand: MutableState<Boolean>,
) {
    // Set again here because later calls start with the flag already false.
    laedt.value = true
    sitzung.lesen("doku")
        .onSuccess { liste.value = objekte(it.optJSONArray("eintraege")); ohneNetzZustand.value = false }
        .onFailure { ohneNetzZustand.value = true }
    laedt.value = false
}

/** Welche Seite ein offener Termin öffnet: Kontaktaufgabe, Frage (noch geplant) oder das Blatt. */
private fun seiteFuer(e: JSONObject): DokuSeite {
    // optInt yields 0 and optString yields "" for missing keys, so a malformed entry still maps to
    // a page.
    val nr = e.optInt("nr")
    val titel = e.optString("titel")
    val bereich = e.optString("bereich")
    return when {
        // A contact task is checked first and ignores bereich and stand; for example aufgabe
        // "kontakt" with stand "geplant" still opens Kontakt.
        e.optString("aufgabe") == "kontakt" -> DokuSeite.Kontakt(nr, titel)
        // A planned stand opens the question even when aufgabe names something else.
        e.optString("aufgabe") == "frage" || e.optString("stand") == "geplant" -> DokuSeite.Frage(bereich, nr, titel)
        else -> DokuSeite.Blatt(bereich, nr, titel)
    }
}

@Composable
private fun OffeneDoku(e: JSONObject, onSeite: (DokuSeite) -> Unit) {
    val familie = e.optString("familie")
    // The whole card is one button that opens the page chosen by seiteFuer.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button) { onSeite(seiteFuer(e)) },
        shape = kartenForm,
        colors = CardDefaults.cardColors(containerColor = karte),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Title, date line and label are merged into one node, so a screen reader reads them
            // together.
            Column(Modifier.semantics(mergeDescendants = true) {}) {
                Text(e.optString("titel"), color = tinte, style = MaterialTheme.typography.titleSmall)
                // Shown with the short weekday, e.g. "Mo, 03.06.2024" style, using the DEUTSCH
                // locale; an unparsable date is shown as it came.
                val tag = runCatching {
                    LocalDate.parse(e.optString("datum")).format(DateTimeFormatter.ofPattern("EE, dd.MM.yyyy", DEUTSCH))
                }.getOrDefault(e.optString("datum"))
                Text(
                    listOf("$tag, ${e.optString("von")}", familie).filter { it.isNotBlank() }.joinToString(" · "),
                    color = tinteLeise,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The warning label is always shown, since every listed entry lacks documentation.
                Text(stringResource(R.string.doku_fehlt), color = warnen, style = MaterialTheme.typography.labelMedium)
            }
            val akte = e.optString("akte")
            // The Akte button appears only when the entry names a file. It sits outside the merged
            // group, so it stays focusable on its own.
            if (akte.isNotBlank()) {
                Zweitknopf(
                    stringResource(R.string.ak_kopf),
                    { onSeite(DokuSeite.Verlauf(akte, familie, e.optString("familie_bereich"))) },
                    zeichen = R.drawable.ic_dokumentation,
                )
            }
        }
    }
}
