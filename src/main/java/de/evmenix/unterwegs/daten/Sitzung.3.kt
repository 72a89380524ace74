package de.evmenix.unterwegs.daten

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import de.evmenix.unterwegs.daten.Verbindung.Antwort
import java.time.LocalDate
import org.json.JSONObject

/**
 * Der veraenderliche Zustand der Sitzung steht in Compose-Zustand (`mutableStateOf`).
 */
class Sitzung(private val tresor: Tresor) {

    /** Loescht den veralteten Vorrat und laedt passend zur aktuellen Auswahl neu. */
    suspend fun kalenderNeu() {
        // Nur der Vorrat der aktuellen Sicht bleibt. Danach wird der heutige Tag geladen und,
        // wenn ein anderes Datum oder eine Sicht gewaehlt ist, auch der gewaehlte Tag.
        val sicht = vorratSchluessel(kalenderTag, kalenderSicht)
        // This keeps only the exact key of the current date and view. Every other day and view is
        // dropped.
        tagVorrat.keys.retainAll { it == sicht }
        tagLaden()
        val heute = LocalDate.now().toString()
        // Today without a view was already loaded by the call above, so a second request is
        // skipped.
        if (kalenderTag == heute && kalenderSicht == null) return
        tagLaden(kalenderTag)
    }

    /** Der ueber [tagLaden] geladene Tag zum gewaehlten Datum. */
    private val andererTagZustand = mutableStateOf<Tag?>(null)
    private fun setAndererTag(tag: Tag?) { andererTagZustand.value = tag }
    val andererTag: Tag? get() = andererTagZustand.value

    /** Fehlerwort und Ladezustand von [andererTag]. */
    private val andererTagFehlerZustand = mutableStateOf<String?>(null)
    val andererTagFehler: String? get() = andererTagFehlerZustand.value
    private fun setAndererTagFehler(fehler: String?) { andererTagFehlerZustand.value = fehler }
    private val andererTagLaedtZustand = mutableStateOf(false)
    val andererTagLaedt: Boolean get() = andererTagLaedtZustand.value
    private fun setAndererTagLaedt(laedt: Boolean) { andererTagLaedtZustand.value = laedt }

    /** Geladene Tage, je [vorratSchluessel] ein Tag. */
    private val tagVorrat = mutableStateMapOf<String, Tag>()

    /** Vorratsschluessel einer Sicht - der Tag allein genuegt nicht, denn jede Kraft hat ihre eigene Lage. */
    private fun vorratSchluessel(datum: String, fk: Int?): String = "$datum|${fk ?: 0}"

    /** Tag aus dem Vorrat, oder null, wenn er fehlt. */
    fun vorratTag(datum: String, fk: Int?): Tag? = tagVorrat[vorratSchluessel(datum, fk)]

    /**
     * Merkt einen geladenen Tag unter seiner Sicht vor. Bei mehr als 40 Eintraegen bleiben vorher
     * nur die Eintraege des aktuellen Kalendertags.
     */
    private fun inVorrat(datum: String, tag: Tag) {
        // Pruning runs before the insert, so the cache can hold 41 entries. Entries of other days,
        // including the one just being stored, may be dropped afterwards.
        if (tagVorrat.size > 40) tagVorrat.keys.retainAll { it.startsWith(kalenderTag + "|") }
        tagVorrat[vorratSchluessel(datum, sichtVon(tag))] = tag
    }

    /**
     * Holt einen anderen Tag still in den Vorrat, ohne ihn zu zeigen. Fehler werden verschluckt.
     */
    suspend fun tagVorladen(datum: String) {
        val sicht = kalenderSicht
        if (vorratTag(datum, sicht) != null) return
        val antwort = runCatching { verbindung().get("heute?tag=$datum${fkTeil('&')}", tresor.schluessel) }.getOrNull()
        // The answer is kept only if its view still equals the current kalenderSicht on arrival,
        // so switching the view during the request discards it. Failures and refusals leave the
        // cache untouched.
        if (antwort is Antwort.Ok) tagAus(antwort.json).takeIf { sichtVon(it) == kalenderSicht }?.let { inVorrat(datum, it) }
    }

    suspend fun tagLaden(datum: String) {
        // Der alte Tag bleibt, bis der neue da ist, aber nur bei gleichem Datum und gleicher Sicht.
        val sicht = kalenderSicht
        if (andererTag?.datum == datum && andererTag?.let { sichtVon(it) } == sicht) {
            // Gleiches Datum und gleiche Sicht: bleibt, bis der neue Tag da ist.
        } else {
            setAndererTag(null)
        }
        setAndererTagFehler(null)
        setAndererTagLaedt(true)
        try {
            when (val antwort = verbindung().get("heute?tag=$datum${fkTeil('&')}", tresor.schluessel)) {
                is Antwort.Ok -> tagAus(antwort.json).takeIf { sichtVon(it) == kalenderSicht }?.let {
                    setAndererTag(it)
                    inVorrat(datum, it)
                }
                is Antwort.Fehler -> {
                    ablehnungVerarbeiten(antwort.wort)
                    // A "nicht_erlaubt" refusal also switches the all-staff view off.
                    if (antwort.wort == "nicht_erlaubt" && kalenderAlle) kalenderAlle = false
                    setAndererTagFehler(antwort.wort)
                }
            }
        } finally {
            // Der Ladezustand endet auch bei einem Fehler.
            setAndererTagLaedt(false)
        }
    }

    suspend fun abwesenheitenLaden() {
        when (val antwort = verbindung().get("abwesenheiten", tresor.schluessel)) {
            is Antwort.Ok -> abwesenheitLesen(antwort.json)
            is Antwort.Fehler -> ablehnungVerarbeiten(antwort.wort)
        }
    }

    private fun abwesenheitLesen(json: JSONObject) {
        abwesenheiten = abwesenheitenAus(json)
        antraege = antraegeAus(json)
    }

    suspend fun kachelnLaden() {
        when (val antwort = verbindung().get("kacheln", tresor.schluessel)) {
            is Antwort.Ok -> { kacheln = kachelnAus(antwort.json) }
            is Antwort.Fehler -> ablehnungVerarbeiten(antwort.wort)
        }
        // Die Anfragen werden nur abgerufen, wenn die Kachel welche zaehlt.
        if ((kacheln?.anfragen ?: 0) > 0) {
            // If this request fails, anfragen keeps its previous value. A missing tile counts as
            // zero and clears the list.
            vertretung().getOrNull()?.let { anfragen = it.anfragen }
        } else anfragen = emptyList()
        // Team, Klienten und Geburtstage werden zusammen mit den Kacheln geladen.
        team()
        klienten()
        geburtstageLaden()
    }

    /** Laedt die Geburtstage und merkt sie bei Erfolg vor. */
    suspend fun geburtstageLaden(): Result<Geburtstage> {
        val liste = holen("geburtstage", ::geburtstageBau)
        // On failure, geburtstage keeps its previous value, and the caller still gets the Result.
        liste.getOrNull()?.let { geburtstage = it }
        return liste
    }

    /** Alle Glueckwuensche, ohne sie in der Sitzung vorzumerken. */
    suspend fun alleGlueckwuensche(): Result<List<Glueckwunsch>> = holen("geburtstage?alle=1", ::glueckwunschBau)

}
