package de.evmenix.unterwegs.daten

import org.json.JSONObject

class Sitzung internal constructor(
  private val tresor: Tresor,
) {

  // ---- das Netz ------------------------------------------------

  /** Sendet eine Änderung. */
  suspend fun schicken(pfad: String, inhalt: JSONObject): Result<Ergebnis> = tun(pfad, inhalt)

  /**
   * Drafts are kept in the tresor under schluessel.
   */
  fun entwurfMerken(schluessel: String, json: String) = tresor.entwurfMerken(schluessel, json)
  fun entwurf(schluessel: String): Pair<String, Long>? = tresor.entwurf(schluessel)
  fun entwurfVergessen(schluessel: String) = tresor.entwurfVergessen(schluessel)

  // ---- Vertretung ----------------------------------------------

  suspend fun vertretung(): Result<Vertretungslage> = holen("vertretung") { vertretungAus(it) }

  /**
   * Sagt eine Anfrage zu — oder lehnt sie ab. Kommt ein Stand zurück, werden die Anfragen
   * daraus übernommen.
   */
  suspend fun vertretungAntworten(id: Int, zusagen: Boolean): Result<Ergebnis> {
    val ergebnis =
      tun("vertretung/$id", JSONObject().put("entscheidung", if (zusagen) "zu" else "ab"))
    // Only on success and only when the response carries a stand: its anfragen are passed to
    // setAnfragen, so no extra vertretung() call is needed. Otherwise the current list is left as
    // is.
    ergebnis.onSuccess {
      val neu = it.stand
      if (neu != null) {
        setAnfragen(vertretungAus(neu).anfragen)
      }
    }
    // The result is returned unchanged, whether or not a stand came back.
    return ergebnis
  }

  /**
   * Reads the same path that lueckeUebernehmen sends to; only the call differs.
   */
  suspend fun luecke(bereich: String, terminId: Int): Result<LueckeSeite> =
    holen("vertretung/luecke/$bereich/$terminId") { lueckeBau(it) }

  /** Übernimmt die Lücke. */
  suspend fun lueckeUebernehmen(bereich: String, terminId: Int): Result<Ergebnis> =
    tun("vertretung/luecke/$bereich/$terminId", JSONObject())

  /**
   * Sent with an empty JSON body, like lueckeUebernehmen.
   */
  suspend fun dochNicht(bereich: String, terminId: Int): Result<Ergebnis> =
    tun("vertretung/doch-nicht/$bereich/$terminId", JSONObject())

  /** Alle Familien oder nur die eigenen. */
  suspend fun familien(alle: Boolean): Result<Familienliste> =
    holen(if (alle) "familien?alle=1" else "familien") { familienBau(it) }

  /** Familien einer Fachkraft. */
  suspend fun familienVon(fk: Int): Result<Familienliste> =
    holen("familien?fk=$fk") { familienVonBau(it) }

  /** Die Fachkräfte für den Kalender. */
  suspend fun kalenderFachkraefte(): Result<List<Fachkraft>> =
    holen("kalender/fachkraefte") { kalenderFachkraefteBau(it) }

  /** Eine Familie vollständig; mit `alle` über `?alle=1`. */
  suspend fun familie(id: String, alle: Boolean): Result<FamilieGanz> =
    holen("familien/$id" + if (alle) "?alle=1" else "") { familieBau(it) }

  suspend fun aufgaben(): Result<List<Aufgabe>> = holen("aufgaben") { aufgabenBau(it) }
}
