/*
 * Shows a searchable, pull-to-refresh list of youth-office contacts: the session's own contacts
 * and, grouped under headers, those of each office. sitzung.lesen("jugendamt") returns JSON, which
 * lesen and kontaktAus turn into the JaKontakt and JaAmt state. On each recomposition the list is
 * filtered by the search text and drawn as KontaktKarte cards. Loading runs once on entry and
 * again on each pull, and ladend drives the refresh indicator. A click reports the contact
 * together with a flag saying whether it came from the own list.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Ein Ansprechpartner des Jugendamts. */
data class JaKontakt(
    val id: Int,
    val vorname: String,
    val nachname: String,
    val funktion: String,
    val stelle: String,
    val ort: String,
    val plz: String,
    val tel: String,
    val fax: String,
    val email: String,
    val strasse: String,
    val kinder: Boolean, // gilt für einzelne Kinder
    val alle: Boolean,   // gilt für alle Kinder
)

/** Ein Jugendamt mit seinen Ansprechpartnern. */
private data class JaAmt(val id: Int, val name: String, val kontakte: List<JaKontakt>)

/**
 * Builds one contact from a JSON object, or returns null when the id is unusable, so callers using
 * mapNotNull drop that entry; both flags default to false when absent.
 */
private fun kontaktAus(j: JSONObject): JaKontakt? {
    /**
     * A missing or non-numeric id yields the default -1, which takeIf rejects; an id of 0 is still
     * accepted.
     */
    val id = j.optInt("id", -1).takeIf { it >= 0 } ?: return null
    return JaKontakt(
        id = id, vorname = j.optString("vorname"), nachname = j.optString("nachname"),
        funktion = j.optString("funktion"), stelle = j.optString("stelle"),
        ort = j.optString("ort"), plz = j.optString("plz"), tel = j.optString("tel"),
        fax = j.optString("fax"), email = j.optString("email"), strasse = j.optString("strasse"),
        kinder = j.optBoolean("kinder", false),
        alle = j.optBoolean("alle", false),
    )
}

/**
 * Die Jugendamt-Seite: die eigenen Ansprechpartner und die der Jugendämter, durchsuchbar
 * und per Ziehen neu ladbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JugendamtSeite(
    sitzung: Sitzung,
    onKontaktClick: (JaKontakt, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // null means nothing has loaded yet, which differs from a loaded but empty list; the Column
    // uses this to show a placeholder instead of sections.
    var meineKontakte by remember { mutableStateOf<List<JaKontakt>?>(null) }
    var aemter by remember { mutableStateOf<List<JaAmt>>(emptyList()) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Shown above the search field while set; opening the entry button clears it.
    var bestaetigung by remember { mutableStateOf<String?>(null) }
    var ladend by remember { mutableStateOf(true) }
    var eintragenOffen by remember { mutableStateOf(false) }
    var suchText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the suspend
    // laden.
    val ohneNetzText = stringResource(R.string.ap_ohne_netz)
    val fehlerText = stringResource(R.string.ap_fehler)

    // Übernimmt die eigenen Kontakte und die Ämter samt ihrer Kontakte aus der Antwort.
    fun lesen(j: JSONObject) {
        // A missing "meine" array becomes an empty list, so after any successful load
        // meineKontakte is no longer null; entries that are not objects or lack a valid id are
        // skipped.
        meineKontakte = j.optJSONArray("meine")?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { kontaktAus(it) } }
        } ?: emptyList()
        // An office without a "kontakte" array gets an empty list and is therefore never shown,
        // since its filtered list is always empty; its id falls back to optInt's default of 0.
        aemter = j.optJSONArray("aemter")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { o ->
                    JaAmt(
                        o.optInt("id"),
                        o.optString("name"),
                        o.optJSONArray("kontakte")?.let { k ->
                            (0 until k.length()).mapNotNull { n -> k.optJSONObject(n)?.let { kontaktAus(it) } }
                        } ?: emptyList(),
                    )
                }
            }
        } ?: emptyList()
    }

    // On failure the previously loaded lists stay untouched and only the error text changes, to
    // the offline text when ohneNetz recognises the cause; success clears any old error.
    suspend fun laden() {
        ladend = true
        sitzung.lesen("jugendamt")
            .onSuccess {
                lesen(it)
                fehler = null
            }
            .onFailure { fehler = if (ohneNetz(it)) ohneNetzText else fehlerText }
        // Reset after either outcome so the refresh indicator stops.
        ladend = false
    }

    // Keyed on Unit, so the first load runs once when the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        laden()
    }

    // onRefresh is not a suspend callback, so the reload is launched in the remembered scope.
    PullToRefreshBox(
        isRefreshing = ladend,
        onRefresh = { scope.launch { laden() } },
        modifier = modifier.fillMaxSize(),
    ) {
        // The scrollable column supplies the nested scroll events PullToRefreshBox reacts to, so
        // pulling works even when the content is short.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            fehler?.let { Meldung(it) }
            bestaetigung?.let { Bestaetigung(it) }

            Suchfeld(suchText, { suchText = it }, stringResource(R.string.ja_suchen))

            // Copied into a local val so the null check smart-casts; the delegated state property
            // cannot be smart-cast.
            val meine = meineKontakte
            if (meine == null) {
                // Noch nichts geladen: ohne Fehler einen leeren Zustand zeigen, sonst steht oben die Meldung.
                if (fehler == null) Leerzustand(stringResource(R.string.ap_noch_nicht))
                // Stops the column here while nothing is loaded; if an error exists, its Meldung
                // above is the only content besides the search field.
                return@Column
            }

            // Suche filtert Personen und Ämter. Trifft die Suche ein Amt, gehören alle seine
            // Ansprechpartner dazu.
            val q = suchText.trim().lowercase()
            // Only first and last name are compared, so function, office and place never match. An
            // empty q matches everyone, because contains("") is true.
            fun treffer(k: JaKontakt) =
                k.vorname.lowercase().contains(q) || k.nachname.lowercase().contains(q)

            val meineTreffer = meine.filter { treffer(it) }
            // Counts every card shown, own and office contacts, to decide below whether the empty
            // state is needed.
            var sichtbar = meineTreffer.size

            if (meineTreffer.isNotEmpty()) {
                Kopfzeile(stringResource(R.string.ja_meine))
                meineTreffer.forEach { k -> KontaktKarte(k, core = true) { onKontaktClick(k, true) } }
            }

            // Example: q "stadt" with an office named "Stadt Nord" shows all its contacts, while
            // another office shows only people whose names contain "stadt". A person in both the
            // own list and an office is drawn and counted twice.
            aemter.forEach { amt ->
                // Amt-Name-Treffer → alle seine Ansprechpartner; sonst filtern wir Personen.
                val anzeige = if (q.isNotEmpty() && amt.name.lowercase().contains(q)) amt.kontakte
                    else amt.kontakte.filter { treffer(it) }
                if (anzeige.isNotEmpty()) {
                    sichtbar += anzeige.size
                    Kopfzeile(amt.name)
                    anzeige.forEach { k -> KontaktKarte(k, core = false) { onKontaktClick(k, false) } }
                }
            }

            // With no search, the general empty title is shown; otherwise the no-match title
            // quotes the trimmed search text.
            if (sichtbar == 0) {
                val titel = if (q.isEmpty()) stringResource(R.string.ja_leer)
                    else stringResource(R.string.ja_kein_treffer, suchText.trim())
                Leerzustand(titel, stringResource(R.string.ja_leer_text))
            }

            // The entry button appears only while a search is active and at least one office is
            // loaded.
            if (q.isNotEmpty() && aemter.isNotEmpty()) {
                Zweitknopf(
                    stringResource(R.string.ja_eintragen),
                    {
                        bestaetigung = null
                        eintragenOffen = true
                    },
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Section header in small uppercase, used both for the own list and for each office name.
 */
@Composable
private fun Kopfzeile(titel: String) {
    Text(titel.uppercase(), fontSize = 11.sp, color = Stiftung, fontWeight = FontWeight.SemiBold)
}

/**
 * Ein Ansprechpartner als Karte. [core] markiert eigene Kontakte mit Hinterlegung und Haken.
 */
@Composable
private fun KontaktKarte(k: JaKontakt, core: Boolean, onClick: () -> Unit) {
    // The same combined name serves as the card title and as the click label for accessibility.
    val gemeindename = name(k.vorname, k.nachname)
    SF.LoopsFlaeche(
        FlaechenTon.Standard,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        hinweis = if (core) LoopsErfolgToene.rauch(dunkel = SF.Darkmode.nachtMode) else null,
    ) {
        Row(
            modifier = Modifier
                .clickable(onClickLabel = gemeindename, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Column used as a tinted circular avatar holding the person icon.
            Column(
                Modifier
                    .size(38.dp)
                    .background(Stiftung.copy(alpha = 0.14f), CircleShape),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Default.Person, contentDescription = null, tint = Stiftung, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(gemeindename, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins the non-blank parts with " · ", and the postcode appears only together
                // with a non-blank place. Example: funktion "Leitung", stelle blank, plz "50667",
                // ort "Köln" gives "Leitung · 50667 Köln".
                val sub = listOfNotNull(
                    k.funktion.takeIf { it.isNotBlank() },
                    k.stelle.takeIf { it.isNotBlank() },
                    k.ort.takeIf { it.isNotBlank() }?.let { o -> listOf(k.plz, o).filter { it.isNotBlank() }.joinToString(" ") },
                ).joinToString(" · ")
                // The sub line is left out when every part is blank. Below it, alle takes
                // precedence over kinder, so at most one flag line appears.
                if (sub.isNotBlank()) {
                    Text(sub, fontSize = 12.sp, color = LoopsTM.text(0.78f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Kind-spezifische Angabe: nur angezeigt, wenn hinterlegt.
                if (k.alle) Text(stringResource(R.string.ja_flag_alle), fontSize = 11.sp, color = Stiftung, fontWeight = FontWeight.Medium)
                else if (k.kinder) Text(stringResource(R.string.ja_flag_kinder), fontSize = 11.sp, color = Stiftung, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(8.dp))
            // The trailing icon marks the source: a check for own contacts, an office icon for
            // office contacts.
            if (core) {
                // Eigener Kontakt: Haken.
                Icon(painterResource(R.drawable.ic_evmenix_check), contentDescription = null, tint = BlauHaken, modifier = Modifier.size(20.dp))
            } else {
                // Kontakt eines Amts: kein Haken.
                Icon(painterResource(R.drawable.ic_landtag), contentDescription = null, tint = Stiftung, modifier = Modifier.size(22.dp))
            }
        }
    }
}
