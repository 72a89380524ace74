/*
 * Sends the type, place, reason and attendance fields of one sheet to the server in a single
 * request. The result goes into the meldung state, and a returned stand is handed to neu.
 */
package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

/** Speichert Art + Ort mit Begründung und Beisein. */
internal suspend fun artOrtSpeichern(
    sitzung: Sitzung, blatt: DokuSeite.Blatt,
    typ: androidx.compose.runtime.MutableState<String>,
    ort: androidx.compose.runtime.MutableState<String>,
    grund: androidx.compose.runtime.MutableState<String>,
    beisein: androidx.compose.runtime.MutableState<Boolean>,
    ohne: androidx.compose.runtime.MutableState<String>,
    ohneWer: androidx.compose.runtime.MutableState<String>,
    neu: (org.json.JSONObject) -> Unit,
    meldung: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    ohneNetz: String, fehler: String,
) {
    val pfad = "doku/spf/${blatt.id}/art"
    // When beisein is true, both ohne_beisein fields are sent as empty strings and the typed ohne
    // and ohneWer values are left out.
    val teil = org.json.JSONObject()
        .put("typ", typ.value).put("ort", ort.value).put("grund", grund.value)
        .put("ohne_beisein", if (beisein.value) "" else ohne.value)
        .put("ohne_beisein_wer", if (beisein.value) "" else ohneWer.value)
    val r = sitzung.schicken(pfad, teil)
    r.getOrNull()?.let { e ->
        meldung.value = e.ok to e.meldung
        // neu runs only when the answer is ok and carries a stand.
        if (e.ok) e.stand?.let { neu(it) }
    }
    r.exceptionOrNull()?.let { e ->
        meldung.value = false to (if (e.ohneNetz()) ohneNetz else fehler)
    }
}
