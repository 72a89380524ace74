package de.evmenix.unterwegs.daten

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Die Regeln der App-Sperre, getrennt von Android: ob beim Wechsel in den Vordergrund
 * gesperrt wird, ob ein eingegebener Code gültig ist und stimmt, wie er gespeichert wird.
 */
object Sperrregel {

    /** So viele Fehlversuche in Folge, dann eine Pause. */
    const val FEHLVERSUCHE = 5

    /** So lange dauert die Pause. */
    const val PAUSE_MS = 30_000L

    /** War die App mindestens so lange im Hintergrund, sperrt die Rückkehr in den Vordergrund. */
    const val HINTEN_HOECHSTENS_MS = 180_000L

    /**
     * Muss beim Wechsel in den Vordergrund gesperrt werden? Nie, wenn die Sperre aus ist; immer
     * nach einem frischen Start; sonst erst nach [HINTEN_HOECHSTENS_MS] im Hintergrund.
     */
    fun mussSperren(
        an: Boolean,
        frischGestartet: Boolean,
        hintenSeit: Long?,
        jetzt: Long,
    ): Boolean {
        if (!an) return false
        if (frischGestartet) return true
        // With no recorded background time there is no span to measure, so there is no lock.
        if (hintenSeit == null) return false
        // Exactly 180 000 ms in the background already locks. For example, leaving at 1 000 and
        // returning at 181 000 gives 180 000, which locks.
        return jetzt - hintenSeit >= HINTEN_HOECHSTENS_MS
    }

    /** Ein Code sind vier Ziffern. */
    fun codeGueltig(code: String): Boolean = code.length == 4 && code.all { it in '0'..'9' }

    /**
     * Der Code wird nie im Klartext abgelegt, sondern als „Salz:Ableitung", beides in Base64.
     * PBKDF2 macht das Erraten auch von vier Ziffern teurer.
     */
    fun hashErzeugen(code: String, salz: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        val müll = ableiten(code, salz)
        val b64 = Base64.getEncoder()
        return b64.encodeToString(salz) + ":" + b64.encodeToString(müll)
    }

    /** Passt der eingegebene Code zum gespeicherten? */
    fun hashPasst(code: String, gespeichert: String?): Boolean {
        // A missing value never matches. A value without a colon has no salt part, so it also
        // never matches.
        if (gespeichert == null || ':' !in gespeichert) return false
        return try {
            val b64 = Base64.getDecoder()
            val salz = b64.decode(gespeichert.substringBefore(':'))
            val müll = b64.decode(gespeichert.substringAfter(':'))
            // isEqual takes the same time wherever the bytes differ, so timing does not show how
            // much of the derivation matched.
            MessageDigest.isEqual(müll, ableiten(code, salz))
        } catch (e: IllegalArgumentException) {
            false // ist der gespeicherte Wert kein gültiges Base64, passt kein Code
        }
    }

    /**
     * Uses 20 000 rounds and a 256-bit result. Changing either makes every stored value stop
     * matching any code.
     */
    private fun ableiten(code: String, salz: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), salz, 20_000, 256))
            .encoded
}
