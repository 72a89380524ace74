/*
 * Turns JSON answers into the app's data classes, with one top-level reader per kind of answer,
 * each taking the whole JSONObject and returning a model or a list of them. The readers are
 * lenient: most missing arrays become empty lists, and missing fields fall back to the org.json
 * defaults (empty string, 0, false, NaN for doubles). Array entries that are not JSON objects are
 * skipped, so a list can be shorter than its array. Optional text goes through textOderNull, so
 * absent, JSON null or blank values all arrive as null. Nested records are built by private
 * helpers that several readers share, and no reader keeps state, so they can be called in any
 * order.
 */
package de.evmenix.unterwegs.daten

import org.json.JSONArray
import org.json.JSONObject

// ---- Einlesen aus JSON --------------------------------------------------

fun tagAus(json: JSONObject): Tag {
    // optJSONArray yields null both when the key is missing and when it holds something other than
    // an array, so in either case the day has no entries.
    val ungefiltert = json.optJSONArray("eintraege")
    val eintraege = if (ungefiltert == null) emptyList() else {
        ArrayList<Termin>().also { liste ->
            for (i in 0 until ungefiltert.length()) {
                // Entries that are not objects are skipped instead of failing. Termin is built
                // positionally, so these arguments must follow the order of Termin's constructor
                // exactly; swapping two String fields would still compile and would mix up their
                // values.
                ungefiltert.optJSONObject(i)?.let { e ->
                    liste.add(
                        Termin(
                            e.optString("id"),
                            e.optString("von"),
                            e.optString("bis"),
                            e.optString("titel"),
                            e.optString("art"),
                            e.optString("bereich"),
                            e.optString("stand"),
                            e.optString("grund"),
                            e.optBoolean("dokumentation_fehlt"),
                            e.textOderNull("anschrift"),
                            e.textOderNull("telefon"),
                            e.optBoolean("kennzeichnung_8a"),
                            e.textOderNull("vertretung_fuer"),
                            e.textOderNull("hinweis"),
                            e.optInt("nr"),
                            e.textOderNull("familie"),
                            e.optString("typ"),
                            e.optString("ort"),
                            e.textOderNull("aufgabe"),
                            e.optBoolean("aendern"),
                            e.optString("version"),
                            e.textOderNull("fall"),
                            e.optJSONArray("beteiligte")
                                ?.let { b -> (0 until b.length()).map { b.optString(it) } } ?: emptyList(),
                            e.textOderNull("umgangsart"),
                            e.textOderNull("umgangsart_wort"),
                            e.textOderNull("titel_vorlesen"),
                            e.textOderNull("kind"),
                            e.optBoolean("doch_nicht"),
                            e.textOderNull("doch_nicht_satz"),
                            e.optBoolean("fremd"),
                            e.textOderNull("fachkraft"),
                            e.textOderNull("fachkraft_kurz"),
                            e.optInt("fachkraft_fk"),
                            e.optBoolean("vertretung"),
                            e.optBoolean("ohne_vertretung"),
                            e.textOderNull("kurz_wer"),
                        )
                    )
                }
            }
        }
    }
    // Day fields fall back to org.json defaults, so a missing datum or stand arrives as an empty
    // string, not null. abgerechnet_bis is looked up twice, and when that object is missing both
    // billing dates are null.
    return Tag(
        datum = json.optString("datum"),
        stand = json.optString("stand"),
        eintraege = eintraege,
        // Grund der Abwesenheit; fehlend oder leer wird null.
        abwesend = json.textOderNull("abwesend"),
        ohneFachkraft = json.optBoolean("ohne_fachkraft"),
        traeger = json.optString("traeger"),
        leitung = json.optBoolean("leitung"),
        // Bis wann abgerechnet ist, je für Familienhilfe und Umgang.
        abgerechnetFh = json.optJSONObject("abgerechnet_bis")?.textOderNull("familienhilfe"),
        abgerechnetUmgang = json.optJSONObject("abgerechnet_bis")?.textOderNull("umgang"),
        // Für wen der Tag gilt; fk <= 0 heißt: niemand.
        fuer = json.optJSONObject("fuer")
            ?.let { Fachkraft(it.optInt("fk"), it.optString("name")) }
            ?.takeIf { it.fk > 0 },
        // Ob die Ansicht über alle angeboten wird und ob sie gewählt ist.
        alle = json.has("alle"),
        alleVoll = json.optJSONObject("alle")?.optBoolean("voll") ?: false,
        // Grenze aus der Ansicht über alle, sonst 0.
        alleGrenze = json.optJSONObject("alle")?.optInt("grenze") ?: 0,
        beschreibung = json.optBoolean("beschreibung"),
        mehrfach = json.optBoolean("mehrfach"),
    )
}

/**
 * Reads the staff list under fachkraefte and keeps only entries with a positive fk.
 */
fun fachkraefteAus(json: JSONObject): List<Fachkraft> {
    val array = json.optJSONArray("fachkraefte") ?: return emptyList()
    val liste = ArrayList<Fachkraft>()
    for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let { liste.add(Fachkraft(it.optInt("fk"), it.optString("name"))) }
    }
    // Filtering after building drops entries whose fk is missing (optInt gives 0) or negative. For
    // example, fk values 3, 0 and -1 leave only the first. The remaining entries keep their order.
    return liste.filter { it.fk > 0 }
}

fun abwesenheitenAus(json: JSONObject): List<Abwesenheit> {
    // A missing or non-array key ends the reader early with an empty list; the other list readers
    // below return early the same way.
    val array = json.optJSONArray("abwesenheiten") ?: return emptyList()
    val liste = ArrayList<Abwesenheit>()
    for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let {
            // Absent numbers and flags become 0 and false, so an id of 0 cannot be told apart from
            // an id that was not sent.
            liste.add(
                Abwesenheit(
                    von = it.optString("von"),
                    bis = it.optString("bis"),
                    grund = it.optString("grund"),
                    dauer = it.optString("dauer"),
                    id = it.optInt("id"),
                    gesundMoeglich = it.optBoolean("gesund_moeglich"),
                )
            )
        }
    }
    return liste
}

fun antraegeAus(json: JSONObject): List<Antrag> {
    val array = json.optJSONArray("antraege") ?: return emptyList()
    val liste = ArrayList<Antrag>()
    for (i in 0 until array.length()) {
        // Only object entries become an Antrag, and the result keeps the array order.
        array.optJSONObject(i)?.let {
            liste.add(
                Antrag(
                    id = it.optInt("id"),
                    von = it.optString("von"),
                    bis = it.optString("bis"),
                    grund = it.optString("grund"),
                    stand = it.optString("stand"),
                    kette = it.optString("kette"),
                    // Ohne Angabe gilt „anlegen".
                    art = it.optString("art", "anlegen"),
                )
            )
        }
    }
    return liste
}

/**
 * Reads the counters for the start tiles from five sub-objects: vertretung, aufgaben, handgeld,
 * fahrtkosten and abrechnung.
 */
fun kachelnAus(json: JSONObject): Kacheln {
    // A missing sub-object is replaced by an empty JSONObject. Every tile value below then falls
    // back to 0, false or an empty string instead of the call failing.
    val v = json.optJSONObject("vertretung") ?: JSONObject()
    val a = json.optJSONObject("aufgaben") ?: JSONObject()
    val h = json.optJSONObject("handgeld") ?: JSONObject()
    val f = json.optJSONObject("fahrtkosten") ?: JSONObject()
    val ab = json.optJSONObject("abrechnung") ?: JSONObject()
    return Kacheln(
        anfragen = v.optInt("anfragen"),
        einsaetze = v.optInt("einsaetze"),
        luecken = v.optInt("luecken"),
        aufgabenOffen = a.optInt("offen"),
        aufgabenFaellig = a.optInt("faellig"),
        handgeldDa = h.optBoolean("da"),
        handgeldKarten = h.optInt("karten"),
        fahrtkostenDa = f.optBoolean("da"),
        fahrtenOffen = f.optInt("offen"),
        abrechnungDa = ab.optBoolean("da"),
        abrechnungKurz = ab.optString("kurz"),
        abrechnungSatz = ab.optString("satz"),
    )
}

/**
 * Collects the three lists of the substitution situation. Each list is read on its own, so a
 * missing array leaves only that list empty.
 */
fun vertretungAus(json: JSONObject): Vertretungslage {
    // The let block runs only when the array exists, and ?: emptyList() covers the missing case.
    val anfragen = json.optJSONArray("anfragen")?.let { array ->
        val liste = ArrayList<Anfrage>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Anfrage(
                        id = it.optInt("id"),
                        wer = it.optString("wer"),
                        klient = it.optString("klient"),
                        wann = it.optString("wann"),
                        termine = it.optInt("termine"),
                        ueberschneidung = it.optString("ueberschneidung"),
                        zusagenMoeglich = it.optBoolean("zusagen_moeglich"),
                    )
                )
            }
        }
        liste
    } ?: emptyList()

    val einsaetze = json.optJSONArray("einsaetze")?.let { array ->
        val liste = ArrayList<Einsatz>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Einsatz(
                        tag = it.optString("tag"),
                        klient = it.optString("klient"),
                        fuer = it.optString("fuer"),
                        bereich = it.optString("bereich"),
                    )
                )
            }
        }
        liste
    } ?: emptyList()

    // terminId comes from termin_id and is 0 when absent.
    val luecken = json.optJSONArray("luecken")?.let { array ->
        val liste = ArrayList<Luecke>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Luecke(
                        tag = it.optString("tag"),
                        zeit = it.optString("zeit"),
                        fuer = it.optString("fuer"),
                        bereich = it.optString("bereich"),
                        terminId = it.optInt("termin_id"),
                        bereichKurz = it.optString("bereich_kurz"),
                    )
                )
            }
        }
        liste
    } ?: emptyList()

    // The arguments are positional, in the order anfragen, einsaetze, luecken, which must match
    // Vertretungslage's constructor.
    return Vertretungslage(anfragen, einsaetze, luecken)
}

/**
 * Reads the detail page of one gap. The neighbouring appointments before and after come from the
 * nested tag_drumherum object, and each is null when its object is missing.
 */
fun lueckeSeiteAus(json: JSONObject): LueckeSeite = LueckeSeite(
    terminId = json.optInt("termin_id"),
    bereichKurz = json.optString("bereich_kurz"),
    bereich = json.optString("bereich"),
    tag = json.optString("tag"),
    zeit = json.optString("zeit"),
    art = json.optString("art"),
    fuer = json.optString("fuer"),
    kann = json.optBoolean("kann"),
    grund = json.optString("grund"),
    name = json.optString("name"),
    kinder = json.optString("kinder"),
    ort = json.optString("ort"),
    anschrift = json.textOderNull("anschrift"),
    hinweise = json.optString("hinweise"),
    personen = json.optJSONArray("personen")?.let { array ->
        val liste = ArrayList<Person>()
        // familieGanzAus repeats this Person mapping, so a new Person field has to be read in both
        // places.
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Person(
                        name = it.optString("name"),
                        rolle = it.optString("rolle"),
                        telefon = it.textOderNull("telefon"),
                        erreichbar = it.textOderNull("erreichbar"),
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
    davor = nachbarAus(json.optJSONObject("tag_drumherum")?.optJSONObject("davor")),
    danach = nachbarAus(json.optJSONObject("tag_drumherum")?.optJSONObject("danach")),
    woche = json.optString("woche"),
)

/**
 * Reads the task list. faellig is null when absent or blank, while the other texts default to an
 * empty string and the flags to false.
 */
fun aufgabenAus(json: JSONObject): List<Aufgabe> {
    val array = json.optJSONArray("aufgaben") ?: return emptyList()
    val liste = ArrayList<Aufgabe>()
    for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let {
            liste.add(
                Aufgabe(
                    id = it.optInt("id"),
                    titel = it.optString("titel"),
                    herkunft = it.optString("herkunft"),
                    stand = it.optString("stand"),
                    faellig = it.textOderNull("faellig"),
                    ueberfaellig = it.optBoolean("ueberfaellig"),
                    dringend = it.optBoolean("dringend"),
                    von = it.optString("von"),
                    team = it.optBoolean("team"),
                    riegel = it.optString("riegel"),
                )
            )
        }
    }
    return liste
}

/**
 * Reads one task together with its history lines. The am of each line may be null.
 */
fun aufgabeGanzAus(json: JSONObject): AufgabeGanz = AufgabeGanz(
    id = json.optInt("id"),
    titel = json.optString("titel"),
    text = json.optString("text"),
    vonName = json.optString("von_name"),
    vonTelefon = json.optString("von_telefon"),
    verlauf = json.optJSONArray("verlauf")?.let { array ->
        val liste = ArrayList<Verlaufszeile>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Verlaufszeile(
                        text = it.optString("text"),
                        wer = it.optString("wer"),
                        am = it.textOderNull("am"),
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
)

/**
 * Assembles the cash card page from cards, movements, the per-family sheets from hgFamilienAus,
 * families without a card, reasons and the period selection. zeitraum is null when its object is
 * missing.
 */
fun handgeldAus(json: JSONObject): Handgeld = Handgeld(
    da = json.optBoolean("da"),
    gestoert = json.optBoolean("gestoert"),
    karten = json.optJSONArray("karten")?.let { array ->
        val liste = ArrayList<Handgeldkarte>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                // aufDerKarte checks isNull first, so a missing or JSON null balance becomes null
                // instead of optDouble's NaN.
                liste.add(
                    Handgeldkarte(
                        familie = it.optString("familie"),
                        karte = it.optString("karte"),
                        aufDerKarte = if (it.isNull("auf_der_karte")) null
                        else it.optDouble("auf_der_karte"),
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
    bewegungen = json.optJSONArray("bewegungen")?.let { array ->
        val liste = ArrayList<Bewegung>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                // betrag has no null check, so a missing amount becomes NaN.
                liste.add(
                    Bewegung(
                        familie = it.optString("familie"),
                        wann = it.optString("wann"),
                        was = it.optString("was"),
                        betrag = it.optDouble("betrag"),
                        gutschrift = it.optBoolean("gutschrift"),
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
    familien = hgFamilienAus(json),
    // Familien ohne Karte, als eigene Blätter ohne Kartenstand.
    ohneKarte = json.optJSONArray("ohne_karte")?.let { array ->
        val liste = ArrayList<HgFamilie>()
        for (i in 0 until array.length()) {
            // A family without a card is built as an HgFamilie with fixed values: eigene true,
            // empty karte, no balance or time, no withdrawals, and ohneKarte true. Only id,
            // familie, zeilen and termine come from the JSON.
            array.optJSONObject(i)?.let { o ->
                liste.add(
                    HgFamilie(
                        id = o.optInt("id"),
                        familie = o.optString("familie"),
                        eigene = true,
                        karte = "",
                        stand = null,
                        standUm = null,
                        abhebungen = emptyList(),
                        zeilen = o.optJSONArray("zeilen")?.let { z ->
                            (0 until z.length())
                                .mapNotNull { z.optJSONObject(it)?.let(::hgZeileAus) }
                        } ?: emptyList(),
                        termine = o.optJSONArray("termine")?.let { t ->
                            (0 until t.length()).mapNotNull {
                                // These appointments are built inline with the same three fields
                                // that hgTerminAus reads.
                                t.optJSONObject(it)?.let { to ->
                                    HgTermin(
                                        id = to.optInt("id"),
                                        text = to.optString("text"),
                                        tag = to.optString("tag"),
                                    )
                                }
                            }
                        } ?: emptyList(),
                        ohneKarte = true,
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
    gruende = json.optJSONArray("gruende")
        ?.let { g -> (0 until g.length()).map { g.optString(it) } } ?: emptyList(),
    // Ohne Angabe gilt die Wahl „monat".
    zeitraum = json.optJSONObject("zeitraum")?.let { z ->
        HgZeitraum(
            wahl = z.optString("wahl", "monat"),
            monate = z.optJSONArray("monate")?.let { m ->
                (0 until m.length()).mapNotNull {
                    // Each month entry becomes a pair of wert and name, and non-object entries are
                    // dropped.
                    m.optJSONObject(it)?.let { mo -> mo.optString("wert") to mo.optString("name") }
                }
            } ?: emptyList(),
            offen = z.optInt("offen"),
        )
    },
)

/**
 * Die Blätter des Handgelds, je Familie eines, mit Kartenstand, Abhebungen,
 * Zeilen, Abschnitten und Terminen.
 */
fun hgFamilienAus(json: JSONObject): List<HgFamilie> {
    // Returns early with an empty list when familien is missing, like the other list readers.
    val array = json.optJSONArray("familien") ?: return emptyList()
    val liste = ArrayList<HgFamilie>()
    for (i in 0 until array.length()) {
        // Unlike the ohne_karte sheets in handgeldAus, these sheets carry fachkraft, kopf,
        // abschnitte, frueher, leer and altbestand, and ohneKarte takes its constructor default.
        // stand is null when it is missing or JSON null.
        array.optJSONObject(i)?.let { o ->
            liste.add(
                HgFamilie(
                    id = o.optInt("id"),
                    familie = o.optString("familie"),
                    // Ohne das Feld gilt das Blatt als eigenes.
                    eigene = o.optBoolean("eigene", true),
                    fachkraft = o.textOderNull("fachkraft"),
                    karte = o.optString("karte"),
                    stand = if (o.isNull("stand")) null else o.optDouble("stand"),
                    standUm = o.textOderNull("stand_um"),
                    abhebungen = o.optJSONArray("abhebungen")?.let { ab ->
                        (0 until ab.length()).mapNotNull {
                            // Withdrawal amounts and open remainders use plain optDouble, so
                            // missing numbers become NaN.
                            ab.optJSONObject(it)?.let { ao ->
                                HgAbhebung(
                                    id = ao.optString("id"),
                                    tag = ao.optString("tag"),
                                    betrag = ao.optDouble("betrag"),
                                    offen = ao.optDouble("offen"),
                                )
                            }
                        }
                    } ?: emptyList(),
                    zeilen = o.optJSONArray("zeilen")?.let { z ->
                        (0 until z.length()).mapNotNull { z.optJSONObject(it)?.let(::hgZeileAus) }
                    } ?: emptyList(),
                    kopf = o.textOderNull("kopf"),
                    abschnitte = o.optJSONArray("abschnitte")?.let { s ->
                        (0 until s.length()).mapNotNull { s.optJSONObject(it)?.let { ao ->
                            HgAbschnitt(
                                linie = ao.textOderNull("linie"),
                                versteckt = ao.optBoolean("versteckt"),
                                zeilen = ao.optJSONArray("zeilen")?.let { z ->
                                    (0 until z.length()).mapNotNull { z.optJSONObject(it)?.let(::hgZeileAus) }
                                } ?: emptyList(),
                            )
                        } }
                    } ?: emptyList(),
                    frueher = o.optInt("frueher"),
                    leer = o.textOderNull("leer"),
                    altbestand = o.textOderNull("altbestand"),
                    altbestandVersteckt = o.optBoolean("altbestand_versteckt"),
                    termine = o.optJSONArray("termine")?.let { t ->
                        (0 until t.length()).mapNotNull {
                            // Each appointment object goes through hgTerminAus.
                            t.optJSONObject(it)?.let { to -> hgTerminAus(to) }
                        }
                    } ?: emptyList(),
                )
            )
        }
    }
    return liste
}

/**
 * Builds one appointment of a sheet. A missing id becomes 0.
 */
private fun hgTerminAus(o: JSONObject) = HgTermin(
    id = o.optInt("id"),
    text = o.optString("text"),
    tag = o.optString("tag"),
)

/**
 * Reads one booking line for sheet rows and section rows. bon and offen have three states: isNull
 * maps a missing or JSON null value to null, otherwise the boolean or number is read, so false and
 * null stay distinct. Blank marks are removed, so ["A", " "] becomes ["A"].
 */
private fun hgZeileAus(o: JSONObject) = HgZeile(
    art = o.optString("art"),
    id = o.optString("id"),
    wann = o.optString("wann"),
    was = o.optString("was"),
    betrag = o.optDouble("betrag"),
    gutschrift = o.optBoolean("gutschrift"),
    fehlgeschlagen = o.optBoolean("fehlgeschlagen"),
    bon = if (o.isNull("bon")) null else o.optBoolean("bon"),
    offen = if (o.isNull("offen")) null else o.optDouble("offen"),
    zurueck = o.optBoolean("zurueck"),
    zurueckGrund = o.optString("zurueck_grund"),
    zuruecknehmen = o.optBoolean("zuruecknehmen"),
    buchung = o.optBoolean("buchung"),
    frueher = o.optBoolean("frueher"),
    eigen = o.optBoolean("eigen"),
    marken = o.optJSONArray("marken")
        ?.let { m -> (0 until m.length()).map { m.optString(it) } }
        ?.filter { it.isNotBlank() } ?: emptyList(),
)

/**
 * Reads the conversation list. teamlisteAus also calls it on the same object it receives.
 */
fun gespraecheAus(json: JSONObject): List<Gespraech> {
    val array = json.optJSONArray("gespraeche") ?: return emptyList()
    val liste = ArrayList<Gespraech>()
    for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let {
            liste.add(
                Gespraech(
                    schluessel = it.optString("schluessel"),
                    name = it.optString("name"),
                    letzte = it.optString("letzte"),
                    letzteAm = it.textOderNull("letzte_am"),
                    ungelesen = it.optInt("ungelesen"),
                )
            )
        }
    }
    return liste
}

fun teamlisteAus(json: JSONObject): Teamliste {
    // The conversations come from the same top-level object, so a team answer carries gespraeche
    // next to kontakte.
    val gespraeche = gespraecheAus(json)
    val kontakte = json.optJSONArray("kontakte")?.let { array ->
        val liste = ArrayList<Kontakt>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Kontakt(
                        name = it.optString("name"),
                        direkt = it.textOderNull("direkt"),
                        leitung = it.textOderNull("leitung"),
                    )
                )
            }
        }
        liste
    } ?: emptyList()
    // Positional order: conversations, contacts, then the leitung flag.
    return Teamliste(gespraeche, kontakte, json.optBoolean("leitung"))
}

fun nachrichtenAus(json: JSONObject): List<Nachricht> {
    val array = json.optJSONArray("nachrichten") ?: return emptyList()
    val liste = ArrayList<Nachricht>()
    for (i in 0 until array.length()) {
        // ich marks the messages that are one's own. am is null when absent or blank.
        array.optJSONObject(i)?.let {
            liste.add(
                Nachricht(
                    id = it.optInt("id"),
                    ich = it.optBoolean("ich"),
                    autor = it.optString("autor"),
                    text = it.optString("text"),
                    am = it.textOderNull("am"),
                )
            )
        }
    }
    return liste
}

/**
 * Shared family mapping. familienAus uses it for both of its lists, and familieGanzAus uses it on
 * the top-level object itself. vertretung is null unless a vertretung object is present.
 */
private fun familieAus(o: JSONObject) = Familie(
    id = o.optString("id"),
    name = o.optString("name"),
    bereich = o.optString("bereich"),
    bereichKurz = o.optString("bereich_kurz"),
    kinder = o.optString("kinder"),
    termin = o.textOderNull("termin"),
    marken = o.optJSONArray("marken")?.let { m ->
        (0 until m.length()).mapNotNull {
            // A mark must be a JSON object with text and ton; other entries are skipped.
            m.optJSONObject(it)?.let { mo -> Marke(mo.optString("text"), mo.optString("ton")) }
        }
    } ?: emptyList(),
    fachkraft = o.textOderNull("fachkraft"),
    vertretung = o.optJSONObject("vertretung")?.let { v ->
        Vertretungsstand(v.optString("stand"), v.optString("text"))
    },
)

/**
 * Builds the substitution list and the ordinary list, and removes from the ordinary list every
 * family that already appears as a substitution.
 */
fun familienAus(json: JSONObject): Familienliste {
    val vertretungen = json.optJSONArray("vertretungen")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::familieAus) }
    } ?: emptyList()
    // Familien, die schon unter den Vertretungen stehen, nicht doppelt führen.
    val vonVertretung = vertretungen.map { it.id }.toSet()
    val familien = json.optJSONArray("familien")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::familieAus) }
    } ?: emptyList()
    // For example, vertretungen with ids a and b and familien with ids b and c give familien =
    // [c]. b stays only under vertretungen, and the order within each list is kept.
    return Familienliste(
        alleMoeglich = json.optBoolean("alle_moeglich"),
        alle = json.optBoolean("alle"),
        familien = familien.filter { it.id !in vonVertretung },
        vertretungen = vertretungen,
    )
}

/**
 * Reads the full family page. The top-level object is read as a Familie, then anschrift and
 * personen are added.
 */
fun familieGanzAus(json: JSONObject) = FamilieGanz(
    familie = familieAus(json),
    anschrift = json.textOderNull("anschrift"),
    personen = json.optJSONArray("personen")?.let { array ->
        val liste = ArrayList<Person>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let {
                liste.add(
                    Person(
                        name = it.optString("name"),
                        rolle = it.optString("rolle"),
                        telefon = it.textOderNull("telefon"),
                        erreichbar = it.textOderNull("erreichbar"),
                    )
                )
            }
        }
        liste
    } ?: emptyList(),
)

/**
 * Reads the location sharing page. wahl and traeger fall back to empty objects, so their settings
 * take the defaults below.
 */
fun standortlageAus(json: JSONObject): Standortlage {
    val wahl = json.optJSONObject("wahl") ?: JSONObject()
    val traeger = json.optJSONObject("traeger") ?: JSONObject()
    val kollegen = json.optJSONArray("personen")?.let { a ->
        (0 until a.length()).mapNotNull {
            // lat and lng use optDouble, so a person without coordinates gets NaN. minuten is 0
            // when absent.
            a.optJSONObject(it)?.let { s ->
                Kollegin(
                    name = s.optString("name"),
                    kuerzel = s.optString("kuerzel"),
                    ich = s.optBoolean("ich"),
                    lat = s.optDouble("lat"),
                    lng = s.optDouble("lng"),
                    minuten = s.optInt("minuten"),
                )
            }
        }
    } ?: emptyList()
    // Defaults for the provider settings are map on, nearby notice on, a radius of 1000 and the
    // choices 500, 1000 and 2000. The choice list falls back only when naehe_wahl is missing; an
    // empty array stays an empty list.
    return Standortlage(
        grund = json.optString("grund"),
        stand = json.optString("stand"),
        personen = kollegen,
        teilen = wahl.optBoolean("teilen"),
        naehe = wahl.optBoolean("naehe"),
        fachkraft = json.optBoolean("fachkraft"),
        leitung = json.optBoolean("leitung"),
        angesehenVon = json.optJSONArray("angesehen_von")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { s ->
                Angesehen(s.optString("name"), s.optString("uhr"))
            } }
        } ?: emptyList(),
        traegerKarte = traeger.optBoolean("karte", true), // ohne Angabe an
        traegerNaeheAn = traeger.optBoolean("naehe_an", true),
        traegerNaehe = traeger.optInt("naehe", 1000),
        naeheWahl = traeger.optJSONArray("naehe_wahl")
            ?.let { n -> (0 until n.length()).map { n.optInt(it) } }
            ?: listOf(500, 1000, 2000),
        betriebsratAus = traeger.optBoolean("betriebsrat_aus"),
        mitteilen = json.optJSONArray("mitteilen")?.let { m -> (0 until m.length()).map { m.optString(it) } } ?: emptyList(),
    )
}

// ---- Hilfen -------------------------------------------------------------

/** Ohne Objekt kein Nachbar. */
private fun nachbarAus(j: JSONObject?): Nachbar? = j?.let {
    // km and minuten are null when missing or JSON null, while dazwischen and knapp fall back to 0
    // and false.
    Nachbar(
        zeit = it.optString("zeit"),
        titel = it.optString("titel"),
        km = if (it.isNull("km")) null else it.optDouble("km"),
        minuten = if (it.isNull("minuten")) null else it.optInt("minuten"),
        dazwischen = it.optInt("dazwischen"),
        knapp = it.optBoolean("knapp"),
    )
}

/** JSONObject.opt liefert für fehlende Felder "" und für null den String "null". */
private fun JSONObject.textOderNull(feld: String): String? {
    // isNull is true both for a missing key and for JSON null, so both cases return here.
    if (isNull(feld)) return null
    val wert = optString(feld)
    // Blank text also counts as absent: " " becomes null, while "Mo" stays "Mo".
    return wert.ifBlank { null }
}

/**
 * Generic array reader. A null array gives an empty list, entries that are not objects are
 * skipped, and objects for which bau returns null are left out.
 */
private fun <T : Any> JSONArray?.liste(bau: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    val liste = ArrayList<T>()
    for (i in 0 until length()) {
        // optJSONObject drops entries that are not objects, and the inner let drops null results
        // from bau, so only built values are added.
        optJSONObject(i)?.let { bau(it)?.let(liste::add) }
    }
    return liste
}
