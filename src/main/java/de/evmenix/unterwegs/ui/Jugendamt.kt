/*
 * Reads the JSON reply for the Jugendamt page into contacts and offices, and shows that page with
 * pull-to-refresh and a sheet for entering a new contact. JugendamtSeite loads once when first
 * shown, reloads when the list is pulled, and sends a new entry when the sheet is saved. The
 * loading, refreshing and sending helpers all receive the same MutableState holders, and their
 * results reach the screen through those holders.
 */
package de.evmenix.unterwegs.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Sitzung
import org.json.JSONArray
import org.json.JSONObject

// Ohne Wert kommt JSON null – mit optString wuerde das als Text "null" ankommen.
private fun JSONObject.text(feld: String): String? =
    if (isNull(feld)) null else optString(feld).ifBlank { null }

/**
 * A null array counts as empty. An element that is not a JSON object is skipped, and a null from
 * bau drops that element. For example, [obj, 5, obj] with a bau that never returns null gives two
 * results, in order.
 */
private fun <T> JSONArray?.alle(bau: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    val ergebnis = mutableListOf<T>()
    for (i in 0 until length()) {
        bau(optJSONObject(i) ?: continue)?.let { ergebnis.add(it) }
    }
    return ergebnis
}

/**
 * Missing numbers become 0 and missing strings become empty. Telefon and email go through text, so
 * null or blank values become null. Without email_wartet, the pair is null and its wer is empty.
 * Without geaendert, the Triple is null.
 */
internal fun kontaktAus(j: JSONObject): JaKontakt {
    val wartet = j.optJSONObject("email_wartet")
    return JaKontakt(
        j.optInt("id"),
        j.optString("name"),
        j.optString("amt"),
        j.optInt("amt_id"),
        j.text("telefon"),
        j.text("email"),
        j.optInt("meine"),
        wartet?.let { it.optInt("id") to it.optString("email") },
        wartet?.optString("wer") ?: "",
        j.optJSONObject("geaendert")
            ?.let { Triple(it.optString("art"), it.optString("am"), it.optString("wer")) },
    )
}

// Übernimmt die eigenen Kontakte und die Ämter samt ihrer Kontakte aus der Antwort.
internal fun jugendamtSeiteLesen(meine: MutableState<List<JaKontakt>?>, aemter: MutableState<List<JaAmt>>, j: JSONObject) {
    // Each office's kontakte array is read with the same kontaktAus, so an office without that
    // array ends up with no contacts.
    setKontakte(meine, j.optJSONArray("meine").alle { kontaktAus(it) })
    setAemter(aemter, j.optJSONArray("aemter").alle { a ->
        JaAmt(a.optInt("id"), a.optString("name"), a.optJSONArray("kontakte").alle { kontaktAus(it) })
    })
}

// Die Bezeichnung eines Feldes als Textressource; Unbekanntes gilt als Name.
@androidx.annotation.StringRes
internal fun feldWort(feld: String): Int = when (feld) {
    "email" -> R.string.ja_feld_email
    "telefon" -> R.string.ja_feld_telefon
    "anrede" -> R.string.ja_feld_anrede
    else -> R.string.ja_feld_name
}

// Startet die Absicht; findet sich kein passendes Programm, kommt false zurück.
internal fun starten(kontext: Context, absicht: Intent): Boolean = try {
    // Außerhalb einer Activity muss die Absicht als neue Aufgabe starten.
    kontext.startActivity(absicht.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: ActivityNotFoundException) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity reaches the
    // caller.
    false
}

@Composable
fun JugendamtSeite(sitzung: Sitzung, innen: PaddingValues, onKontakt: (Int, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means nothing has been loaded yet, which differs from an empty list. The refresh
    // indicator relies on this.
    val meine = remember { mutableStateOf<List<JaKontakt>?>(null) }
    val aemter = remember { mutableStateOf<List<JaAmt>>(emptyList()) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val nachricht = remember { mutableStateOf<String?>(null) }
    val laedt = remember { mutableStateOf(false) }
    // Unlike the plain remember holders above, the typed input and whether the sheet is open
    // survive recreation of the activity.
    val eingabe = rememberSaveable { mutableStateOf("") }
    val eintragenOffen = rememberSaveable { mutableStateOf(false) }
    // Both texts are resolved here because stringResource only works during composition, while the
    // helpers use them later.
    val keinNetz = stringResource(R.string.nicht_geklappt_netz)
    val serverFehler = stringResource(R.string.fehler_server)

    // Einmal beim ersten Anzeigen laden.
    LaunchedEffect(Unit) { jugendamtLaden(sitzung, laedt, meine, aemter, fehler, keinNetz, serverFehler) }

    // Keeping the lambda keyed this way reuses the same instance across recompositions until the
    // scope, session or message texts change.
    val aktualisiert = remember(scope, sitzung, keinNetz, serverFehler) {
        { jugendamtAktualisieren(scope, sitzung, laedt, meine, aemter, fehler, keinNetz, serverFehler) }
    }

    // Ziehen lädt neu; das Rädchen zeigt sich nur, wenn schon eine Liste da ist.
    PullToRefreshBox(
        isRefreshing = laedt.value && meine.value != null,
        onRefresh = aktualisiert,
        modifier = Modifier
            .fillMaxSize()
            .padding(innen),
    ) {
        jugendamtInhalt(eingabe, eintragenOffen, fehler, nachricht, meine, onKontakt, aemter, this)
    }

    // The sheet's office choices come from the current aemter as id/name pairs, so before the
    // first load finishes the list is empty.
    if (eintragenOffen.value) {
        val eintragen = stringResource(R.string.ja_eintragen)
        AngabenBlatt(
            eintragen,
            aemter.value.map { it.id to it.name },
            null,
            onAbbrechen = { eintragenOffen.value = false },
            onSpeichern = { amtId, anrede, name, telefon, email, fertig ->
                eintragenSenden(
                    scope, sitzung, eintragenOffen, nachricht, meine, aemter, keinNetz, serverFehler,
                    amtId, anrede, name, telefon, email, fertig,
                )
            },
        )
    }
}
