package de.evmenix.unterwegs.daten

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Der einzige Sperrstand im Prozess. Ob gesperrt wird, entscheidet [Sperrregel].
 */
internal object Sperrstand {

    var gesperrt by mutableStateOf(false)
        private set
    var pauseBis by mutableStateOf(0L)
        private set

    private var fehlversuche = 0
    private var hintenSeit: Long? = null

    /**
     * Ob dieser Prozess noch keinen Vordergrund gesehen hat; der erste Vordergrund sperrt dann
     * immer, sofern die Sperre an ist.
     */
    private var frisch = true

    /** Der Vordergrund beginnt; sperrt, wenn [Sperrregel.mussSperren] es verlangt. */
    fun vorne(an: Boolean, jetzt: Long) {
        // frisch is cleared only after this check, so the first foreground still sees it set.
        // Clearing hintenSeit makes each background span count once.
        if (Sperrregel.mussSperren(an, frisch, hintenSeit, jetzt)) gesperrt = true
        frisch = false
        hintenSeit = null
    }

    /**
     * Die App geht in den Hintergrund. Eine bestehende Sperre bleibt stehen, bis der Code kommt.
     */
    fun hinten(jetzt: Long) {
        // While locked, hintenSeit stays null, so the time rule adds nothing and the existing lock
        // simply persists.
        if (!gesperrt) hintenSeit = jetzt
    }

    /** Der richtige Code. */
    fun entsperrt() {
        gesperrt = false
        fehlversuche = 0
    }

    /** Ein Versuch ging daneben; nach fünf in Folge eine halbe Minute lang keiner. */
    fun fehlversuch(jetzt: Long) {
        // The counter restarts with each pause, so the next pause needs five new misses.
        if (++fehlversuche >= Sperrregel.FEHLVERSUCHE) {
            fehlversuche = 0
            pauseBis = jetzt + Sperrregel.PAUSE_MS
        }
    }

    /** Setzt Sperre, Fehlversuche und Pause zurück. */
    fun zuruecksetzen() {
        gesperrt = false
        fehlversuche = 0
        pauseBis = 0L
    }
}
