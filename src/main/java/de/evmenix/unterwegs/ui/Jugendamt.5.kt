/*
 * Loads one contact record from the server into separately held Compose states and carries out the
 * page's dial, mail, confirm and reject actions. The caller owns every state, and the functions
 * receive them as parameters. laden fetches "jugendamt/$id", and on success lesen copies the JSON
 * into the states and the error is cleared. bestaetigen and ablehnen launch a coroutine, await the
 * session call and hand the Ergebnis to nachHandlung, which posts the message or error and then
 * starts a fresh laden in the same scope. The small extensions only read or write
 * MutableState.value, so each write makes Compose recompose the readers.
 */
package de.evmenix.unterwegs.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Ergebnis
import de.evmenix.unterwegs.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun MutableState<JaKontakt?>.kontakt(): JaKontakt? = value

private fun MutableState<Int>.familien(): Int = value

private fun MutableState<Int>.setFamilien(wert: Int) { value = wert }

private fun MutableState<Int>.kolleginnen(): Int = value

private fun MutableState<Int>.setKolleginnen(wert: Int) { value = wert }

private fun MutableState<List<JaAenderung>>.aenderungen(): List<JaAenderung> = value

private fun MutableState<Boolean>.verlaufAn(): Boolean = value

private fun MutableState<Boolean>.setVerlaufAn(wert: Boolean) { value = wert }

private fun MutableState<Boolean>.darfBestaetigen(): Boolean = value

private fun MutableState<Boolean>.setDarfBestaetigen(wert: Boolean) { value = wert }

private fun MutableState<String?>.fehler(): String? = value

private fun MutableState<String?>.meldung(): String? = value

private fun MutableState<String?>.setFehler(wert: String?) { value = wert }

private fun MutableState<String?>.setMeldung(wert: String?) { value = wert }

/** Anfangszustand der Rückfrage: geschlossen. */
private fun frageOffenAnfang(): MutableState<Boolean> = mutableStateOf(false)

private fun MutableState<Boolean>.frageOffen(): Boolean = value

private fun MutableState<Boolean>.setFrageOffen(wert: Boolean) { value = wert }

/** Anfangszustand des Verlaufs: zugeklappt. */
private fun aufgeklapptAnfang(): MutableState<Boolean> = mutableStateOf(false)

private fun MutableState<Boolean>.aufgeklappt(): Boolean = value

private fun MutableState<Boolean>.setAufgeklappt(wert: Boolean) { value = wert }

private fun MutableState<JaAenderung?>.aenderung(): JaAenderung? = value

/** Überträgt die Antwort des Servers in den Zustand der Seite. */
private fun lesen(
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    json: JSONObject,
) {
    // The counts are written only when a "betrifft" object exists, so without one familien and
    // kolleginnen keep their earlier values. When a key is missing inside it, optInt yields 0.
    setKontakt(k, kontaktAus(json))
    json.optJSONObject("betrifft")?.let {
        familien.setFamilien(it.optInt("familien"))
        kolleginnen.setKolleginnen(it.optInt("fachkraefte"))
    }
    // A missing "verlauf_an" counts as on, while a missing "darf_bestaetigen" counts as false, the
    // optBoolean default.
    verlaufAn.setVerlaufAn(json.optBoolean("verlauf_an", true))
    darfBestaetigen.setDarfBestaetigen(json.optBoolean("darf_bestaetigen"))
    // mapNotNull drops entries that are not objects, so an array like [obj, 5, obj] gives two
    // JaAenderung. Missing fields become empty strings and a missing id becomes 0.
    val liste = json.optJSONArray("verlauf")
    setAenderungen(
        aenderungen,
        if (liste == null) {
            // Without a "verlauf" array the list is replaced by an empty one, not left as before.
            emptyList()
        } else {
            (0 until liste.length()).mapNotNull { i ->
                liste.optJSONObject(i)?.let { einzeln ->
                    JaAenderung(
                        id = einzeln.optInt("id"),
                        art = einzeln.optString("art"),
                        feld = einzeln.optString("feld"),
                        vorher = einzeln.optString("vorher"),
                        nachher = einzeln.optString("nachher"),
                        status = einzeln.optString("status"),
                        wer = einzeln.optString("wer"),
                        am = einzeln.optString("am"),
                    )
                }
            }
        },
    )
}

/**
 * Reads the record for id, for example path "jugendamt/7" for id 7, and writes only the states
 * that lesen touches.
 */
internal suspend fun laden(
    sitzung: Sitzung,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    fehler: MutableState<String?>,
    fehlerKeinNetz: String,
    fehlerServer: String,
) {
    // On failure the error becomes fehlerKeinNetz when ohneNetz accepts the exception and
    // fehlerServer otherwise. The data states keep their previous contents.
    sitzung.lesen("jugendamt/$id")
        .onSuccess { json ->
            lesen(k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, json)
            // The error is cleared only after the data has been copied, so a failed reload leaves
            // the old data with the new error.
            fehler.setFehler(null)
        }
        .onFailure { fehler.setFehler(if (ohneNetz(it)) fehlerKeinNetz else fehlerServer) }
}

/** Nimmt ein Ergebnis entgegen und liest danach die Kontaktstelle neu. */
internal fun nachHandlung(
    umfang: CoroutineScope,
    meldung: MutableState<String?>,
    fehler: MutableState<String?>,
    sitzung: Sitzung,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    fehlerKeinNetz: String,
    fehlerServer: String,
    ergebnis: Ergebnis,
) {
    // When ok, the message takes ergebnis.meldung and the error is cleared. Otherwise the error
    // shows ergebnis.meldung and the old message stays.
    fehler.setFehler(if (ergebnis.ok) { meldung.setMeldung(ergebnis.meldung); null } else ergebnis.meldung)
    // The reload runs in both cases, so the page shows the server's state after the action even if
    // it failed.
    umfang.launch {
        laden(sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, fehler, fehlerKeinNetz, fehlerServer)
    }
}

/** Wählt die Nummer der Kontaktstelle; ohne Telefon-App wird ein Hinweis gezeigt. */
internal fun anrufen(kontext: Context, kontakt: JaKontakt, hinweis: String, fehler: MutableState<String?>) {
    // Spaces are stripped, so "030 123 45" dials "tel:03012345", and a null number gives "tel:".
    // The hint is shown only when starten returns false.
    if (!starten(kontext, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + kontakt.telefon.orEmpty().replace(" ", ""))))) {
        fehler.setFehler(hinweis)
    }
}

/** Öffnet eine Mail an die Kontaktstelle; ohne Mail-App landet die Adresse in der Zwischenablage. */
internal fun mailen(
    kontext: Context,
    kontakt: JaKontakt,
    zwischenablage: ClipboardManager,
    hinweis: String,
    fehler: MutableState<String?>,
) {
    // When no activity can be started, the address is copied so the user can paste it. A null
    // email puts an empty string on the clipboard.
    if (!starten(kontext, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + kontakt.email)))) {
        zwischenablage.setText(AnnotatedString(kontakt.email.orEmpty()))
        fehler.setFehler(hinweis)
    }
}

/**
 * The network call waits inside the launched coroutine, and nachHandlung then starts a second
 * coroutine in the same scope for the reload.
 */
internal fun bestaetigen(
    umfang: CoroutineScope,
    sitzung: Sitzung,
    aenderungId: Int,
    meldung: MutableState<String?>,
    fehler: MutableState<String?>,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    fehlerKeinNetz: String,
    fehlerServer: String,
) {
    umfang.launch {
        val ergebnis = sitzung.jaBestaetigen(aenderungId)
        nachHandlung(umfang, meldung, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, fehlerKeinNetz, fehlerServer, ergebnis)
    }
}

/**
 * Mirrors bestaetigen, except that the change is passed to jaAblehnen.
 */
internal fun ablehnen(
    umfang: CoroutineScope,
    sitzung: Sitzung,
    aenderungId: Int,
    meldung: MutableState<String?>,
    fehler: MutableState<String?>,
    id: Int,
    k: MutableState<JaKontakt?>,
    familien: MutableState<Int>,
    kolleginnen: MutableState<Int>,
    verlaufAn: MutableState<Boolean>,
    darfBestaetigen: MutableState<Boolean>,
    aenderungen: MutableState<List<JaAenderung>>,
    fehlerKeinNetz: String,
    fehlerServer: String,
) {
    umfang.launch {
        val ergebnis = sitzung.jaAblehnen(aenderungId)
        nachHandlung(umfang, meldung, fehler, sitzung, id, k, familien, kolleginnen, verlaufAn, darfBestaetigen, aenderungen, fehlerKeinNetz, fehlerServer, ergebnis)
    }
}

/** Blendet eine alte Meldung aus und öffnet die Rückfrage. */
private fun frageOeffnen(meldung: MutableState<String?>, frageOffen: MutableState<Boolean>) {
    // Clearing the message first keeps an earlier success message from showing together with the
    // question.
    meldung.setMeldung(null)
    frageOffen.setFrageOffen(true)
}

/**
 * Each call flips the expanded state, for example false to true.
 */
private fun MutableState<Boolean>.umschalten() { setAufgeklappt(!aufgeklappt()) }

/**
 * Marks the node as a heading for accessibility services.
 */
private fun SemanticsPropertyReceiver.alsUeberschrift() { heading() }

private fun MutableState<JaAenderung?>.waehlen(aenderung: JaAenderung) { setAenderung(this, aenderung) }

private fun MutableState<JaAenderung?>.abwaehlen() { setAenderung(this, null) }

/** Fragt nach, ob eine Änderung zurückgenommen werden soll. */
@androidx.compose.runtime.Composable
internal fun zurueckFrage(feld: String, aenderung: JaAenderung, k: MutableState<JaKontakt?>) {
    // The format arguments go in this order: the field, the contact's name (empty before a contact
    // is loaded), the previous value (a placeholder text when it is blank) and who made the
    // change.
    Text(
        stringResource(
            R.string.ja_zurueck_frage,
            feld,
            k.kontakt()?.name.orEmpty(),
            aenderung.vorher.ifBlank { stringResource(R.string.ja_leer_wert) },
            aenderung.wer,
        ),
    )
}
