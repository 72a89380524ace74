/*
 * Renders one page of a day pager as a Compose column. It maps the page number to a date, looks up
 * that day's loaded data and its derived status, and starts a reload when that day has no data.
 * The body then shows exactly one state, checked in this order: the empty state for today without
 * a specialist, loading with an empty grid, no specialist, the all-in-Umgang list, or the normal
 * day. The normal day shows an absence strip, untimed entries, a status text and the time grid.
 * Taps and dragged spans are passed to helper functions together with the callbacks the caller
 * supplies.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.daten.Fachkraft
import de.evmenix.unterwegs.daten.Sitzung
import de.evmenix.unterwegs.daten.Tag
import de.evmenix.unterwegs.daten.Termin
import de.evmenix.unterwegs.ui.theme.flaecheGefuellt
import de.evmenix.unterwegs.ui.theme.tinte
import de.evmenix.unterwegs.ui.theme.tinteLeise
import de.evmenix.unterwegs.ui.theme.warnen
import de.evmenix.unterwegs.ui.theme.warnenGrund
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A fixed German locale keeps the weekday and month names in the formatted dates German, whatever
 * the device locale is.
 */
private val DE: Locale = Locale.GERMANY

// Eine Seite des Terminblätterers: Einträge, Abwesenheiten und Hinweise eines Tages.
@Composable
internal fun SeiteTag(
    seite: Int,
    heute: LocalDate,
    fachkraft: Fachkraft?,
    alle: Boolean,
    sitzung: Sitzung,
    andererTag: LocalDate,
    gewaehlterTag: Tag?,
    hatSpf: Boolean,
    hatUmg: Boolean,
    onTerminKlick: (TerminZeigen) -> Unit,
    onNeu: (TerminNeu) -> Unit,
    onNachtragen: (DokuSeite.Nachtragen) -> Unit,
) {
    // The page number becomes the date this page shows, and everything below is keyed on that
    // date.
    val tag = tagVon(seite)
    val istHeute = tag == heute
    val meinTag = tagAm(heute, fachkraft, alle, sitzung, tag)
    // The fields of st used here (abgerechnet, nachtragen, eintragen) are read only in the
    // normal-day branch. They decide between the locked-month text and the empty text, and which
    // span handler the grid gets.
    val st = standAm(heute, fachkraft, gewaehlterTag, sitzung, hatSpf, hatUmg, tag, meinTag)
    // Fehlt der Stand dieses Tages, wird er nachgeladen.
    val brauchtFrische =
        meinTag == null && (!istHeute || fachkraft != null || alle)
    // Wechselt die Kalendersicht, startet der Effekt neu.
    val sicht = sitzung.kalenderSicht
    // The effect restarts whenever the date, the calendar view or brauchtFrische changes. So data
    // arriving, which flips brauchtFrische from true to false, launches it once more with false.
    // For example, today with no specialist and not alle gives false even without data, while any
    // other day without data gives true.
    LaunchedEffect(tag, sicht, brauchtFrische) {
        tagVorladenWennFehlt(brauchtFrische, tag, andererTag, sitzung)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The date heading always comes first, above whichever state follows.
        Datumszeile(tag, heute!!)
        // This offline notice appears only for today and only once data exists. It shows the clock
        // time of that stored data.
        if (istHeute && sitzung.tagOhneNetz && meinTag != null) {
            Text(
                stringResource(R.string.termine_stand_ohne_netz, uhrzeit(meinTag.stand)),
                style = MaterialTheme.typography.bodyMedium, color = warnen,
            )
        }
        // Das Abholen des anderen Tages ist fehlgeschlagen.
        if (tag == andererTag && sitzung.andererTagFehler != null && meinTag == null && !sitzung.andererTagLaedt) {
            // Without a specialist or the all-in-Umgang view, today shows no network message here. The
            // first branch below shows the empty state for it instead.
            if (fachkraft == null && !alle) {
                // On other days the calendar offline message is shown instead of the general
                // network failure message.
                if (!istHeute) Meldung(stringResource(R.string.kal_ohne_netz))
            } else Meldung(stringResource(R.string.nicht_geklappt_netz))
        }
        when {
            // This must come before the plain null branch. Today without a specialist or the
            // all-in-Umgang view is never reloaded, so a loading text there would never go away.
            meinTag == null && istHeute && fachkraft == null && !alle -> {
                Leerzustand(stringResource(R.string.termine_noch_nichts))
            }
            // Noch kein Stand: außer bei allen im Umgang steht ein leeres Raster.
            meinTag == null -> {
                // This repeats the failure check from above so the loading text is hidden while
                // the error message is already showing. meinTag == null needs no repeat, because
                // this branch already guarantees it.
                if (!(tag == andererTag && sitzung.andererTagFehler != null && !sitzung.andererTagLaedt)) {
                    Text(stringResource(R.string.kal_laedt), style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
                }
                // No entry callback is passed, so nothing can be entered until the day's data has
                // loaded. The all-in-Umgang view gets no grid at all.
                if (!alle) Tagesraster(emptyList(), istHeute, ::terminOhneWirkung, null)
            }
            // Checked before alle, so the no-specialist state wins in both views.
            meinTag.ohneFachkraft -> Leerzustand(stringResource(R.string.termine_ohne_fachkraft))
            // For all-in-Umgang: an optional absence strip, an empty-day text, then the list, with
            // alleVoll and alleGrenze passed through unchanged.
            alle -> {
                meinTag.abwesend?.let {
                    Ganztagsstreifen(stringResource(R.string.kal_abwesend, it), warnen, warnenGrund)
                }
                if (meinTag.eintraege.isEmpty()) {
                    // Days other than today get the weekday name plus day.month in the text, using
                    // the pattern EEEE, dd.MM. in German.
                    Text(
                        if (istHeute) stringResource(R.string.wk_alle_leer_heute)
                        else stringResource(
                            R.string.wk_alle_leer_tag,
                            tag.format(DateTimeFormatter.ofPattern("EEEE, dd.MM.", DE)),
                        ),
                        style = MaterialTheme.typography.bodyMedium, color = tinteLeise,
                    )
                }
                // The list is drawn even when there are no entries, below the empty-day text.
                AlleImUmgangListe(meinTag.eintraege, meinTag.alleVoll, meinTag.alleGrenze,
                    onTermin = { terminZeigen(onTerminKlick, it) })
            }
            else -> {
                meinTag.abwesend?.let {
                    Ganztagsstreifen(stringResource(R.string.kal_abwesend, it), warnen, warnenGrund)
                }
                // Entries without a clock time become tappable full-width strips above the grid.
                // The grid itself still receives the whole eintraege list.
                val optionale = ohneUhrzeit(meinTag.eintraege)
                optionale.forEach { t ->
                    Ganztagsstreifen(
                        t.titel, tinte, flaecheGefuellt,
                        onClick = { terminZeigen(onTerminKlick, t) },
                    )
                }
                // Abgerechnete Monate sind festgeschrieben.
                if (st.abgerechnet) {
                    // The pattern LLLL gives the stand-alone German month name, for the month that
                    // is already settled.
                    Text(
                        stringResource(
                            R.string.kal_festgeschrieben,
                            tag.format(DateTimeFormatter.ofPattern("LLLL", DE)),
                        ),
                        style = MaterialTheme.typography.bodyMedium, color = tinteLeise,
                    )
                } else if (meinTag.eintraege.isEmpty()) {
                    val datum = tag.format(DateTimeFormatter.ofPattern("EEEE, dd.MM.", DE))
                    // The first match wins: specialist and today, then specialist on another day,
                    // then today, then any other day. A space and a hint follow, chosen by
                    // st.nachtragen.
                    val titel = when {
                        fachkraft != null && istHeute -> stringResource(R.string.wk_leer_heute, fachkraft.name)
                        fachkraft != null -> stringResource(R.string.wk_leer_tag, datum, fachkraft.name)
                        istHeute -> stringResource(R.string.termine_leer_titel)
                        else -> stringResource(R.string.kal_leer_tag)
                    } + " " + stringResource(
                        if (st.nachtragen) R.string.kal_nachtragen_hinweis
                        else R.string.kal_eintragen_hinweis,
                    )
                    Text(titel, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
                }
                // Eine gezogene Spanne wird mit Tag und Abrechnungsstand nachgetragen.
                val nachtragenAm = { von: String, bis: String, d: LocalDate, s: Stand ->
                    nachtragenAb(d, s, fachkraft, onNachtragen, von, bis)
                }
                // onFrei fixes what a dragged free span does. nachtragen takes precedence over
                // eintragen when both are set. With neither, the grid gets null, just as in the
                // loading state.
                Tagesraster(
                    meinTag.eintraege,
                    istHeute = istHeute,
                    onTermin = { terminZeigen(onTerminKlick, it) },
                    onFrei = when {
                        st.nachtragen -> { rohtext, titel ->
                            spanneNachtragen(tag, st, nachtragenAm, rohtext, titel)
                        }
                        // spanneGewaehlt receives both onNeu and the nachtragenAm lambda, along
                        // with istHeute, the day, its status and the specialist.
                        st.eintragen -> { rohtext, titel ->
                            spanneGewaehlt(istHeute, tag, st, fachkraft, onNeu, nachtragenAm, rohtext, titel)
                        }
                        else -> null
                    },
                )
            }
        }
    }
}
