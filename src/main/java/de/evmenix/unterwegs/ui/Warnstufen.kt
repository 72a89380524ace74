/*
 * Draws the warning-level screens from JSON: a traffic-light colour per level, rank and word
 * lookups, the effective level of a topic row, a level picker that asks for a reason when
 * lowering, reminders to tick off, a question before finishing and a phone-list sheet. giltStufe
 * combines the stored level ("gesetzt"), the default level ("vorbelegt"), the pending choice and
 * the reason into the level StufenZeile shows. StufenZeile keeps only its own open/closed state
 * and passes choices and reason text up through onWahl and onGrund. The other composables read
 * their texts from keys of the given objects, with fuellen filling in placeholders.
 */
package de.evmenix.unterwegs.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.erledigt
import de.evmenix.unterwegs.ui.theme.fehler
import de.evmenix.unterwegs.ui.theme.grund
import de.evmenix.unterwegs.ui.theme.knopfForm
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.trennlinie
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import org.json.JSONObject

// Warnstufen: die Ampel, die Stufenwahl mit Begründung beim Senken, die Erinnerungen,
// die Frage vor dem Fertigmachen und die Telefonkette.

val STUFEN = listOf("gruen", "gelb", "rot")

/** Die Farbe einer Stufe; alles, was weder Rot noch Gelb ist, gilt als Grün. */
fun ampel(stufe: String) = when (stufe) {
    "rot" -> fehler
    "gelb" -> warnen
    else -> erledigt
}

/**
 * Reads the rank from the "rang" object; a null level looks up the key "" instead. optInt gives 0
 * for a missing key, and a missing "rang" object also gives 0, so an unknown level ranks 0. With
 * gruen 1 and gelb 2, an unknown level counts as lower than both.
 */
fun JSONObject.rang(stufe: String?) = optJSONObject("rang")?.optInt(stufe ?: "") ?: 0

/**
 * Gives an empty text when "worte" or the level's key is missing, so labels built from it never
 * contain null.
 */
fun JSONObject.wort(stufe: String) = optJSONObject("worte")?.optString(stufe).orEmpty()

/** Ein Textfeld nur dann lesen, wenn es eines ist. JSON-null ergibt einen leeren Text. */
fun JSONObject.feld(k: String) = if (isNull(k)) "" else optString(k)

/** Setzt die Werte ins Muster; passt das Muster nicht, bleibt es unverändert. */
fun fuellen(muster: String, vararg w: String) =
    runCatching { muster.format(DEUTSCH, *w) }.getOrDefault(muster)

/** "„a\"", "„a\" und „b\"", "„a\", „b\" und „c\"". */
fun themenListe(l: List<String>) = l.map { "„$it\"" }.let {
    // No entries give "" and one entry gives just that quoted item. Otherwise all but the last are
    // joined with ", " and the last is added after " und ": ["a","b","c"] becomes „a", „b" und
    // „c".
    if (it.size < 2) it.joinToString("")
    else it.dropLast(1).joinToString(", ") + " und " + it.last()
}

/** Die wirksame Stufe einer Zeile, nur fürs Darstellen. Das Gespeicherte gewinnt, Rot
 *  wird nur durch Rot ersetzt, und eine Stufe unter der vorbelegten braucht einen Grund. */
fun giltStufe(w: JSONObject, th: JSONObject?, wahl: String?, grund: String?): String {
    // Without a topic object or a non-blank "vorbelegt", the default level is "gelb".
    val standard = th?.feld("vorbelegt").orEmpty().ifBlank { "gelb" }
    // The stored level, falling back to the default when nothing is stored.
    val fest = th?.feld("gesetzt").orEmpty().ifBlank { standard }
    // With no pending choice the stored level shows unchanged.
    if (wahl == null) return fest
    return when {
        // Solange das Thema wartet, bleibt die gespeicherte Stufe stehen.
        th != null && th.optBoolean("wartet") -> fest
        // The cases are checked in order: a waiting topic keeps its stored level, and a stored red
        // cannot be replaced by anything but red. A choice ranked below the default with a blank
        // reason then shows the stored level, unless it equals the stored value. Example: no topic
        // object and a choice "gruen" ranked below "gelb" with no reason gives "gelb", because the
        // stored value is null and so differs from "gruen".
        fest == "rot" && wahl != "rot" -> fest
        // Senken ohne Grund gilt nur, wenn es schon so gespeichert ist.
        w.rang(wahl) < w.rang(standard) && grund.isNullOrBlank() -> if (wahl != th?.feld("gesetzt")) fest else wahl
        else -> wahl
    }
}

/** Die farbige Fläche, auf der Warnhinweise stehen. */
@Composable
fun WarnFlaeche(inhalt: @Composable () -> Unit) = Column(
    Modifier
        .fillMaxWidth()
        .background(warnenGrund, knopfForm)
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    content = { inhalt() },
)

/** Der kleine Farbpunkt der aktuellen Stufe. */
@Composable
private fun Punkt(stufe: String) = Box(
    Modifier
        .size(10.dp)
        .background(ampel(stufe), CircleShape),
)

/** Eine Zeile der Stufenwahl: Auswahlknopf, Farbpunkt und Wort, darunter wahlweise ein Satz. */
@Composable
private fun Wahlzeile(
    text: String,
    unter: String?,
    gewaehlt: Boolean,
    farbe: Color,
    ansage: String?,
    onClick: () -> Unit,
) {
    // The whole row is the click target and has a minimum height of 48 dp. Its children merge into
    // one radio element for accessibility, and a non-null ansage replaces their description.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(gewaehlt, role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = true) { if (ansage != null) contentDescription = ansage },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so that only the row handles the click, and the button and row don't
        // form two separate targets.
        RadioButton(selected = gewaehlt, onClick = null)
        // The level's colour dot, drawn the same way as Punkt but with a colour passed in.
        Box(Modifier.size(10.dp).background(farbe, CircleShape))
        Column(Modifier.padding(start = 10.dp)) {
            Text(text, color = tinte, style = MaterialTheme.typography.bodyLarge)
            // The second line is only shown when unter is not null; the level picker always passes
            // null.
            if (unter != null) Text(unter, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Eine Ampel-Zeile: Stufe anzeigen, auf Wunsch ändern und beim Senken einen Grund verlangen. */
@Composable
fun StufenZeile(
    w: JSONObject,
    thema: String,
    label: String,
    wahl: String?,
    grund: String,
    fehlt: Boolean,
    onWahl: (String?) -> Unit,
    onGrund: (String) -> Unit,
) {
    // th is null when "themen" or this topic's key is missing. Each read below goes through ?. or
    // a null check.
    val th = w.optJSONObject("themen")?.optJSONObject(thema)
    // Computed the same way as in giltStufe, so the lowering test below and the shown level
    // compare against the same default.
    val standard = th?.feld("vorbelegt").orEmpty().ifBlank { "gelb" }
    val stufe = giltStufe(w, th, wahl, grund)
    // The picker marks the pending choice even when giltStufe overrides it. Example: stored "rot"
    // and a choice of "gelb" show a red dot while the "gelb" button is marked.
    val gewaehlt = wahl ?: stufe
    // Lowering is measured against the default, not the stored level. Choosing "gruen" under a
    // default of "gelb" counts as lowering when its rank is smaller.
    val senkt = wahl != null && w.rang(wahl) < w.rang(standard)
    // Keyed by topic so each topic keeps its own open state. rememberSaveable keeps that state
    // across configuration changes.
    var auf by rememberSaveable(thema) { mutableStateOf(false) }
    val folge = w.optJSONObject("folge")

    // Header row: colour dot, "label · word" and, below it, either the waiting note or the
    // consequence text.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        Punkt(stufe)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text("$label · ${w.wort(stufe)}", color = tinte, style = MaterialTheme.typography.titleSmall)
            // A waiting topic with a non-blank "satz" shows a clock icon and that sentence in the
            // error colour instead of the consequence text.
            if (th != null && th.optBoolean("wartet") && th.feld("satz").isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(R.drawable.ic_uhr),
                        null,
                        Modifier.size(16.dp),
                        tint = fehler,
                    )
                    Text(
                        th.feld("satz"),
                        Modifier.padding(start = 6.dp),
                        color = fehler,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.W600,
                    )
                }
            } else {
                // The consequence text for the effective level from "folge"; a missing object or
                // key gives "".
                Text(folge?.optString(stufe).orEmpty(), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Toggles the picker. It stays visible anyway while a lowering still lacks a reason.
        Zweitknopf(
            stringResource(R.string.dk_stufe_aendern),
            { auf = !auf },
            beschreibung = stringResource(R.string.dk_stufe_aendern_ansage, label),
        )
    }
    // Die Wahl bleibt offen, solange ein Senken noch keinen Grund hat.
    if (auf || (senkt && grund.isBlank())) {
        // The prompt from "frage", with the label filled in.
        Text(
            fuellen(w.optString("frage"), label),
            color = tinte,
            style = MaterialTheme.typography.titleSmall,
        )
        // selectableGroup marks the rows as one radio group for accessibility services.
        Column(Modifier.selectableGroup()) {
            // Only the default level gets a spoken description naming it as the intended one; the
            // other rows use their merged text.
            for (s in STUFEN) Wahlzeile(
                w.wort(s),
                null,
                gewaehlt == s,
                ampel(s),
                if (s == standard) stringResource(R.string.dk_vorgesehen_ansage, w.wort(s)) else null,
            ) {
                // Reports the choice, then closes. If the parent passes this choice back as a
                // lowering with a blank reason, the condition above keeps the picker open even
                // though auf is false.
                onWahl(s)
                auf = false
            }
        }
        // The consequence text for the marked choice, in a polite live region so screen readers
        // announce it when the choice changes.
        Text(
            folge?.optString(gewaehlt).orEmpty(),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = tinteLeise,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Shown for any choice below the default, even when giltStufe keeps showing the stored level.
    if (senkt) {
        // wahl is not null here because senkt requires it. The field is marked as an error only
        // when fehlt is set and the reason is still blank.
        OutlinedTextField(
            value = grund,
            onValueChange = onGrund,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(fuellen(w.optString("grund_feld"), w.wort(wahl!!))) },
            isError = fehlt && grund.isBlank(),
            minLines = 2,
        )
        // Help text with the label and the default level's word filled in.
        Text(
            fuellen(w.optString("grund_hilfe"), label, w.wort(standard)),
            color = tinteLeise,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Erinnerungen zum Abhaken; abgehakte zeigen statt des Knopfes eine Bestätigung. */
@Composable
fun Erinnerungen(
    w: JSONObject,
    liste: List<JSONObject>,
    familie: String,
    abgehakt: List<Int>,
    onHaken: (Int) -> Unit,
) {
    // Returns before drawing anything, so an empty list leaves no warning surface behind.
    if (liste.isEmpty()) return
    WarnFlaeche {
        // A divider goes between entries, never before the first.
        liste.forEachIndexed { i, e ->
            if (i > 0) HorizontalDivider(color = trennlinie)
            Text(e.optString("satz"), color = tinte, style = MaterialTheme.typography.bodyMedium)
            // optInt gives 0 for a missing id, so entries without an id share 0 and are ticked off
            // together.
            val id = e.optInt("id")
            // A ticked entry shows the "erinnerung_danach" confirmation in place of its button.
            if (id in abgehakt) Bestaetigung(w.optString("erinnerung_danach")) else Zweitknopf(
                w.optString("erinnerung_knopf"),
                { onHaken(id) },
                Modifier.fillMaxWidth(),
                zeichen = R.drawable.ic_haken,
                beschreibung = stringResource(R.string.dk_nachgefragt_ansage, familie, e.optString("label")),
            )
        }
    }
}

/** Die Rückfrage vor dem Fertigmachen, mit den offenen Themen im Text. */
@Composable
fun VorFertigFrage(
    w: JSONObject,
    themen: List<String>,
    onJa: () -> Unit,
    onNein: () -> Unit,
    onWeg: () -> Unit,
) {
    // Falls back to an empty object so a missing "vor_fertig" gives empty texts instead of null
    // reads.
    val v = w.optJSONObject("vor_fertig") ?: JSONObject()
    // Dismissing from outside or with back calls onWeg, which is kept apart from the explicit "no"
    // in onNein.
    AlertDialog(
        onDismissRequest = onWeg,
        confirmButton = {
            TextButton(onJa, Modifier.heightIn(min = 48.dp)) { Text(v.optString("ja")) }
        },
        dismissButton = {
            TextButton(onNein, Modifier.heightIn(min = 48.dp)) { Text(v.optString("nein")) }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The question from "frage", with the quoted topic list from themenListe filled
                // in.
                Text(
                    fuellen(v.optString("frage"), themenListe(themen)),
                    color = tinte,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(v.optString("satz"), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
        },
    )
}

/** Die Telefonliste als Bottom-Sheet; ein Knopf öffnet die Wählansicht mit der Nummer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Telefonkette(
    w: JSONObject,
    titel: String,
    ohneNetz: Boolean,
    zurueck: String,
    onZurueck: () -> Unit,
) {
    // Same empty-object fallback, so every t.optString below gives "" when "telefon" is missing.
    val t = w.optJSONObject("telefon") ?: JSONObject()
    val context = LocalContext.current
    val personen = objekte(t.optJSONArray("personen"))
    // Gestures are off, there is no drag handle and the partly expanded state is skipped. The
    // sheet therefore opens fully, can't be dragged away, and closes through onDismissRequest or
    // the button at the end.
    ModalBottomSheet(
        onDismissRequest = onZurueck,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetGesturesEnabled = false,
        containerColor = grund,
        dragHandle = null,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                titel,
                Modifier.semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
            )
            // Offline, the "offline_satz" message replaces the normal "satz" text.
            if (ohneNetz) {
                Meldung(t.optString("offline_satz"))
            } else {
                Text(t.optString("satz"), color = tinte, style = MaterialTheme.typography.bodyMedium)
            }
            for (p in personen) {
                val nummer = p.optString("telefon")
                // A person gets a dial button only when both the number and the button label are
                // non-blank; otherwise their "luecke" text shows.
                if (nummer.isNotBlank() && p.optString("knopf").isNotBlank()) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Zweitknopf(
                            p.optString("knopf"),
                            {
                                // Nur Ziffern und "+" gehen an die Wählansicht.
                                runCatching {
                                    // For example, "+1 (555) 010-20" becomes "+155501020".
                                    val nur = nummer.filter { it.isDigit() || it == '+' }
                                    // ACTION_DIAL only opens the dialer with the number and places
                                    // no call. runCatching swallows a failure, such as no app
                                    // handling the intent, so the tap then does nothing.
                                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nur")))
                                }
                            },
                            Modifier.fillMaxWidth(),
                            zeichen = R.drawable.ic_anrufen,
                        )
                        // The person's role, shown under the button.
                        Text(p.optString("rolle"), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text(p.optString("luecke"), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // This note appears when no person has the role "Kinderschutzfachkraft".
            if (personen.none { it.optString("rolle") == "Kinderschutzfachkraft" }) {
                Text(t.optString("ohne_isef"), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            // This note appears when every person has that role. With an empty list both none and
            // all are true, so both notes appear.
            if (personen.all { it.optString("rolle") == "Kinderschutzfachkraft" }) {
                Text(t.optString("ohne_leitung"), color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
            // The back button uses the same callback as dismissing the sheet.
            Zweitknopf(zurueck, onZurueck, Modifier.fillMaxWidth())
        }
    }
}
