/*
 * Chooses the single page the main scaffold shows and wires each page's callbacks to the shared
 * state holders, so a page changes navigation only by writing those holders. The when tests its
 * cases in a fixed priority: open conversation, client conversation, new message, doku page,
 * sub-page, family and finally the tab. With both gespraech and familie set, for example, only the
 * conversation page appears. Most callbacks are built with remember and no key, so a page keeps
 * the same lambda across recompositions, bound to the holders of the first composition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Familie
import de.evmenix.unterwegs.daten.Gespraech
import de.evmenix.unterwegs.daten.KlientGespraech
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Teamliste

// Content of the main scaffold. It picks which page to show from the current selection
// (conversation, client conversation, new message, doku page, sub-page, family or tab) and
// passes the state holders and callbacks on to that page.
@Composable
internal fun HauptgeruestInhalt(
    gespraech: Gespraech?,
    sitzung: Sitzung,
    klientGespraech: KlientGespraech?,
    neueNachricht: Boolean,
    dokuSeite: DokuSeite?,
    weiter: (DokuSeite) -> Unit,
    oeffneDoku: (DokuSeite) -> Unit,
    unterseite: Unterseite?,
    zurueck: () -> Unit,
    familie: Familie?,
    reiter: Reiter,
    alleKlienten: MutableState<Boolean>,
    nachrichtenTab: MutableIntState,
    unterseiteState: MutableState<Unterseite?>,
    klientKopf: MutableState<String?>,
    teamAktion: MutableState<(() -> Unit)?>,
    teamliste: MutableState<Teamliste?>,
    gespraechState: MutableState<Gespraech?>,
    neueNachrichtState: MutableState<Boolean>,
    dokuSeiteState: MutableState<DokuSeite?>,
    hinweis: MutableState<String?>,
    familieState: MutableState<Familie?>,
    klientState: MutableState<KlientGespraech?>,
    innen: PaddingValues,
) {
    // Shared by the sub-pages and tabs that open another sub-page; it overwrites the single
    // current value, so the new sub-page replaces the old one.
    val oeffneUnterseite = remember { { seite: Unterseite -> unterseiteState.value = seite } }
    when {
        gespraech != null -> GespraechSeite(sitzung, gespraech, innen)
        // istMe is tested before istFamilie, so a client conversation with both flags set opens
        // the Me page; all three client pages get a setter for the header text in klientKopf.
        klientGespraech != null && klientGespraech.istMe -> KlientMeSeite(
            sitzung,
            klientGespraech.fall,
            innen,
            remember { { text: String -> klientKopf.value = text } },
        )
        // Besides the header setter, this page hands over an action that is stored in teamAktion.
        klientGespraech != null && klientGespraech.istFamilie -> KlientFamilieSeite(
            sitzung,
            klientGespraech,
            innen,
            remember { { aktion: () -> Unit -> teamAktion.value = aktion } },
            remember { { text: String -> klientKopf.value = text } },
        )
        klientGespraech != null -> KlientGespraechSeite(
            sitzung,
            klientGespraech,
            innen,
            remember { { text: String -> klientKopf.value = text } },
        )
        // Shows the team list that the messages tab stored in teamliste before it raised the flag.
        neueNachricht -> NeueNachrichtSeite(
            sitzung,
            teamliste.value,
            innen,
            remember {
                { neu: Gespraech ->
                    gespraechState.value = neu
                    // The flag is cleared after the conversation is set, so the new-message case
                    // is no longer chosen once the conversation closes.
                    neueNachrichtState.value = false
                }
            },
        )
        // The when over DokuSeite has no else, so every kind must be listed. Frage writes its next
        // page straight into dokuSeiteState. Ausfall, Kontakt and Blatt go through the caller's
        // weiter, and Verlauf and Unterlagen open further pages through oeffneDoku.
        dokuSeite != null -> when (dokuSeite) {
            is DokuSeite.Frage -> FrageSeite(
                sitzung,
                dokuSeite,
                innen,
                remember { { seite: DokuSeite -> dokuSeiteState.value = seite } },
            )
            is DokuSeite.Ausfall -> AusfallSeite(sitzung, dokuSeite, innen, weiter)
            is DokuSeite.Kontakt -> KontaktSeite(sitzung, dokuSeite, innen, weiter)
            is DokuSeite.Blatt -> BlattSeite(sitzung, dokuSeite, innen, weiter)
            is DokuSeite.Nachtragen -> NachtragenSeite(
                sitzung,
                dokuSeite,
                innen,
                remember(weiter) {
                    { seite: DokuSeite?, text: String ->
                        hinweis.value = text
                        // Without a following sheet the page closes; a following sheet takes its
                        // place through weiter.
                        if (seite == null) dokuSeiteState.value = null else weiter(seite)
                    }
                },
            )
            is DokuSeite.Eintrag -> EintragSeite(sitzung, dokuSeite, innen)
            is DokuSeite.Verlauf -> VerlaufSeite(sitzung, dokuSeite, innen, oeffneDoku)
            is DokuSeite.Unterlagen -> UnterlagenSeite(sitzung, dokuSeite, innen, oeffneDoku)
            is DokuSeite.Unterlage -> UnterlageSeite(
                sitzung,
                dokuSeite.akte,
                dokuSeite.datei,
                dokuSeite.titel,
                dokuSeite.wasserzeile,
                innen,
            )
        }
        // Plain sub-pages are matched by equality and those carrying data by is; any Unterseite
        // not listed falls to else and shows nothing.
        unterseite != null -> when (unterseite) {
            Unterseite.Vertretung -> VertretungSeite(sitzung, innen, oeffneUnterseite)
            is Unterseite.Luecke -> LueckeSeite(sitzung, unterseite, innen)
            // The callback moves straight to the AbwesendMelden sub-page, and that page returns
            // through zurueck.
            Unterseite.Abwesenheit -> AbwesenheitSeite(
                sitzung,
                innen,
                remember { { unterseiteState.value = Unterseite.AbwesendMelden } },
            )
            Unterseite.Google -> GoogleSeite(sitzung, innen)
            Unterseite.Aufgaben -> AufgabenSeite(sitzung, innen, oeffneUnterseite)
            is Unterseite.EineAufgabe -> AufgabeSeite(sitzung, unterseite.id, innen, zurueck)
            Unterseite.Notiz -> NotizSeite(sitzung, innen, zurueck)
            Unterseite.Handgeld -> HandgeldSeite(sitzung, innen)
            Unterseite.Fahrtkosten -> FahrtkostenSeite(sitzung, innen)
            is Unterseite.Monatsabrechnung -> MonatsabrechnungSeite(sitzung, innen, unterseite.id, unterseite.fuer)
            // Picking an entry opens Monatsabrechnung with the chosen id and a Fachkraft that may
            // be null; that case passes them on as id and fuer.
            Unterseite.Stundenabrechnung -> StundenabrechnungSeite(
                sitzung,
                innen,
                remember {
                    { id: Int, fachkraft: Fachkraft? ->
                        unterseiteState.value = Unterseite.Monatsabrechnung(id, fachkraft)
                    }
                },
            )
            // The contact page gets the id; the name goes to the title.
            Unterseite.Jugendamt -> JugendamtSeite(
                sitzung,
                innen,
                remember {
                    { id: Int, name: String ->
                        unterseiteState.value = Unterseite.JugendamtKontakt(id, name)
                    }
                },
            )
            is Unterseite.JugendamtKontakt -> JugendamtKontaktSeite(sitzung, unterseite.id, innen)
            Unterseite.AbwesendMelden -> AbwesenheitEintragenSeite(sitzung, innen, zurueck)
            Unterseite.WoIstWer -> WoIstWerSeite(sitzung, innen)
            Unterseite.WoIstWerEinstellungen -> WoIstWerEinstellungenSeite(sitzung, innen)
            is TerminZeigen -> TerminSeite(
                sitzung,
                unterseite.termin,
                innen,
                oeffneUnterseite,
                oeffneDoku,
                remember { { unterseiteState.value = null } },
            )
            is TerminAendern -> TerminAendernSeite(
                sitzung,
                unterseite,
                innen,
                remember { { unterseiteState.value = null } },
            )
            is TerminNeu -> TerminNeuSeite(
                sitzung,
                unterseite,
                innen,
                remember { { unterseiteState.value = null } },
            )
            else -> {}
        }
        // alleKlienten.value and hinweis.value are read here and passed as plain values, so the
        // page recomposes with new ones when those holders change.
        familie != null -> FamilieSeite(
            sitzung,
            familie.id,
            alleKlienten.value,
            innen,
            hinweis.value,
            oeffneDoku,
        )
        // The toggle setter is keyed on the alleKlienten holder, so a different holder yields a
        // new lambda; picking a family writes familieState.
        reiter == Reiter.Klienten -> FamilienReiter(
            sitzung,
            innen,
            alleKlienten.value,
            remember(alleKlienten) { { an: Boolean -> alleKlienten.value = an } },
            remember { { gewaehlt: Familie -> familieState.value = gewaehlt } },
        )
        // The appointments tab opens sub-pages through oeffneUnterseite and doku pages through
        // oeffneDoku.
        reiter == Reiter.Termine -> TermineReiter(sitzung, innen, oeffneUnterseite, oeffneDoku)
        // The hint text that the Nachtragen callback stores in hinweis is shown here as well as on
        // the family page.
        reiter == Reiter.Dokumentation -> DokumentationReiter(sitzung, innen, hinweis.value, oeffneDoku)
        else -> NachrichtenReiter(
            sitzung,
            innen,
            nachrichtenTab.intValue,
            remember(nachrichtenTab) { { tab: Int -> nachrichtenTab.intValue = tab } },
            remember {
                { liste: Teamliste ->
                    teamliste.value = liste
                    // The list is stored before the flag is raised, so the new-message page
                    // already finds it in teamliste when its case is chosen.
                    neueNachrichtState.value = true
                }
            },
            remember {
                { klient: KlientGespraech ->
                    klientState.value = klient
                    // Any earlier header line is cleared so it does not carry over into the newly
                    // opened client conversation.
                    klientKopf.value = null
                }
            },
            remember { { neu: Gespraech -> gespraechState.value = neu } },
        )
    }
}
