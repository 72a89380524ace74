/*
 * Maps the JSON answers for a scan, a moderation list and a single pair onto data classes. The two
 * readers for the list and the pair share the private helper liste, which turns a named array into
 * its object entries, and modListe also uses zeile to read one row.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONObject

/**
 * Liest die JSON-Antworten in die Datenklassen.
 */
object MeLesen {

    fun scan(j: JSONObject): MeScan {
        val personen = mutableListOf<MePerson>()
        val roh = j.optJSONArray("personen")
        for (i in 0 until (roh?.length() ?: 0)) {
            // Entries that are not objects are skipped, so personen can be shorter than the array.
            // A missing array gives an empty list.
            val o = roh?.optJSONObject(i) ?: continue
            personen.add(
                MePerson(
                    id = o.optInt("id"),
                    name = o.optString("name"),
                    geburtsdatum = o.optString("geburtsdatum"),
                    passt = o.optString("passt"),
                    hinweis = o.optString("hinweis"),
                ),
            )
        }
        return MeScan(
            name = j.optString("name"),
            geburtsdatum = j.optString("geburtsdatum"),
            personen = personen,
        )
    }

    private fun liste(j: JSONObject, name: String): List<JSONObject> {
        // A missing key or a value that is not an array yields an empty list, and entries that are
        // not objects are dropped.
        val roh = j.optJSONArray(name) ?: return emptyList()
        return (0 until roh.length()).mapNotNull { roh.optJSONObject(it) }
    }

    /**
     * A JSON null for "seit" is mapped to an empty string explicitly instead of going through
     * optString.
     */
    private fun zeile(o: JSONObject) = ModZeile(
        fall = o.optInt("fall"),
        eltern = o.optString("eltern"),
        seit = if (o.isNull("seit")) "" else o.optString("seit"),
        weg = o.optString("weg"),
    )

    fun modListe(j: JSONObject) = ModListe(
        name = j.optString("name"),
        paare = liste(j, "paare").map { zeile(it) },
        wartend = liste(j, "wartend").map { zeile(it) },
        anfragen = liste(j, "anfragen").map {
            // Open requests take their date from "bis", with a JSON null mapped to an empty
            // string, while finished cases read "am".
            ModAnfrage(
                fall = it.optInt("fall"),
                eltern = it.optString("eltern"),
                am = if (it.isNull("bis")) "" else it.optString("bis"),
            )
        },
        beendet = liste(j, "beendet").map {
            // Finished cases carry their end date in "am".
            ModAnfrage(
                fall = it.optInt("fall"),
                eltern = it.optString("eltern"),
                am = it.optString("am"),
            )
        },
        // nur Fälle, die noch Resttage haben
        auslaufend = liste(j, "auslaufend").map {
            // Entries whose rest is zero, negative or missing (optInt gives 0) are filtered out
            // after mapping.
            ModAuslaufend(
                fall = it.optInt("fall"),
                eltern = it.optString("eltern"),
                rest = it.optInt("rest"),
                am = it.optString("am"),
            )
        }.filter { it.rest > 0 },
    )

    /**
     * kernzeit defaults to true when absent. rest stays null when its key is missing or null, so
     * callers can tell no value from 0.
     */
    fun modPaar(j: JSONObject) = ModPaar(
        fall = j.optInt("fall"),
        eltern = j.optString("eltern"),
        seit = j.optString("seit"),
        kernzeit = j.optBoolean("kernzeit", true),
        verlauf = liste(j, "verlauf").map {
            // ich and zurueckgehalten default to false when absent.
            ModEintrag(
                id = it.optInt("id"),
                wer = it.optString("wer"),
                ich = it.optBoolean("ich", false),
                zurueckgehalten = it.optBoolean("zurueckgehalten", false),
                text = it.optString("text"),
                datei = it.optString("datei"),
                am = it.optString("am"),
            )
        },
        // "rest" nur, wenn vorhanden und nicht null
        rest = if (j.has("rest") && !j.isNull("rest")) j.optInt("rest") else null,
    )
}
