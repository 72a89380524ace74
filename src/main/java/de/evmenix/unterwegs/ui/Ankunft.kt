package de.evmenix.unterwegs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleStartEffect

/**
 * Erkennt Einträge, die zwischen zwei Ständen neu eingegangen sind, und meldet
 * sie über [ansage]. Neue Einträge lassen sich innerhalb von [FRIST_MS] mit
 * [nimm] abholen.
 */
class Ankunft(
    /** Millisekunden (monoton, für Abstände). */
    private val uhr: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    companion object {
        /** Wie lange ein neuer Eintrag abholbar bleibt. */
        const val FRIST_MS = 2_000L
    }

    /**
     * Schon gesehene Schlüssel. `null` heißt: seit dem Start bzw. der Rückkehr
     * in den Vordergrund noch kein Stand.
     */
    private var bekannt: Set<String>? = null

    private var ruht = false

    /** Neue Einträge mit ihrer Eingangszeit, nach Schlüssel. */
    private val frisch = mutableMapOf<String, Pair<Eingang, Long>>()

    var ansage by mutableStateOf(Ansage(0, emptyList()))
        private set

    /**
     * Nimmt einen neuen Stand entgegen und gibt die darin neuen Einträge zurück;
     * beim ersten Stand und im Hintergrund keine.
     */
    @Synchronized
    fun stand(eingang: List<Eingang>): List<Eingang> {
        val alt = bekannt
        // Keys are recorded even on the first stand or while resting; the set only grows, so a key
        // that leaves and returns is not new again.
        bekannt = (alt ?: emptySet()) + eingang.map { it.schluessel }
        if (alt == null || ruht) return emptyList()
        val jetzt = uhr()
        // Abgelaufene Einträge verwerfen.
        frisch.entries.removeAll { jetzt - it.value.second > FRIST_MS }
        val neu = eingang
            .filter { it.schluessel !in alt }
            .distinctBy { it.schluessel }
        neu.forEach { frisch[it.schluessel] = it to jetzt }
        // The rising number makes each announcement differ even when the same entries come again.
        if (neu.isNotEmpty()) ansage = Ansage(ansage.nummer + 1, neu)
        return neu
    }

    /** Ob zu dem Schlüssel ein neuer Eintrag bereitliegt. */
    @Synchronized
    fun wartet(schluessel: String) = schluessel in frisch

    /** Holt den Eintrag heraus; nach Ablauf der Frist `null`. */
    @Synchronized
    fun nimm(schluessel: String): Eingang? {
        // Removed before checking the deadline, so an expired entry is dropped as well.
        val eintrag = frisch.remove(schluessel)
        return eintrag?.takeIf { uhr() - it.second <= FRIST_MS }?.first
    }

    /** Im Hintergrund wird nichts gemeldet; wartende Einträge verfallen. */
    @Synchronized
    fun hintergrund() {
        ruht = true
        frisch.clear()
    }

    @Synchronized
    fun vordergrund() {
        // Only after hintergrund; repeated calls keep the known set.
        if (ruht) {
            ruht = false
            // Der nächste Stand gilt wieder als erster.
            bekannt = null
        }
    }
}

/**
 * Die [Ankunft] einer Seite: nimmt jeden geladenen Stand [eingang] entgegen (`null`: noch keiner)
 * und ruht, solange die App im Hintergrund ist.
 */
@Composable
internal fun rememberAnkunft(eingang: List<Eingang>?): Ankunft {
    val ankunft = remember { Ankunft() }
    LifecycleStartEffect(ankunft) {
        ankunft.vordergrund()
        onStopOrDispose { ankunft.hintergrund() }
    }
    LaunchedEffect(eingang) {
        if (eingang != null) ankunft.stand(eingang)
    }
    return ankunft
}
