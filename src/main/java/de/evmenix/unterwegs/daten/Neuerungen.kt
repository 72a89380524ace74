package de.evmenix.unterwegs.daten

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Was in den installierten Versionen neu ist. Die Punkte einer Version kommen mit dem Angebot
 * des Servers ([Aktualisierer], Feld `neu`) und werden hier gemerkt; [offen] sind alle gemerkten
 * Versionen bis [meineVersion], die noch nicht als gesehen gelten.
 */
class Neuerungen(kontext: Context, private val meineVersion: Long, geradeInstalliert: Boolean) {

    /** Eine Version mit ihrem Namen (z. B. "1.4") und ihren Einzeländerungen. */
    data class Version(val code: Long, val name: String, val punkte: List<String>)

    private val ablage = kontext.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE)

    var offen by mutableStateOf(emptyList<Version>())
        private set

    init {
        // Eine frische Installation hat nichts nachzuholen: alles bis hierher gilt als gesehen.
        if (!geradeInstalliert && !ablage.contains(GESEHEN)) ablage.edit().putLong(GESEHEN, meineVersion).apply()
        val gesehen = ablage.getLong(GESEHEN, 0L)
        offen = ablage.all.mapNotNull { (k, v) ->
            val code = k.removePrefix(VERSION).toLongOrNull()
            if (!k.startsWith(VERSION) || code == null || code <= gesehen || code > meineVersion || v !is String) {
                return@mapNotNull null
            }
            runCatching {
                val j = JSONObject(v)
                val punkte = j.optJSONArray("punkte") ?: JSONArray()
                Version(code, j.optString("name"), (0 until punkte.length()).map { punkte.optString(it) })
            }.getOrNull()?.takeIf { it.punkte.isNotEmpty() }
        }.sortedBy { it.code }
    }

    /** Die offenen Versionen sind gesehen; ihre Punkte werden nicht mehr gebraucht. */
    fun gesehen() {
        val e = ablage.edit().putLong(GESEHEN, meineVersion)
        for (k in ablage.all.keys) {
            val code = k.removePrefix(VERSION).toLongOrNull()
            if (k.startsWith(VERSION) && code != null && code <= meineVersion) e.remove(k)
        }
        e.apply()
        offen = emptyList()
    }

    companion object {
        private const val ABLAGE = "evmenix_neuerungen"
        private const val GESEHEN = "gesehen"
        private const val VERSION = "v_"

        /** Merkt die Punkte einer angebotenen Version, bis sie installiert und gesehen ist. */
        fun merken(kontext: Context, code: Long, name: String, punkte: JSONArray) {
            kontext.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit()
                .putString(VERSION + code, JSONObject().put("name", name).put("punkte", punkte).toString())
                .apply()
        }
    }
}
