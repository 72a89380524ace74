/*
 * A click action that keeps a key, a name, an open callback and a team list. On each call it
 * passes them to NachrichtenKt.NeueNachrichtSeite$oeffne and returns Unit, so what gets opened is
 * decided in that method.
 */
package de.evmenix.unterwegs.ui;

import de.evmenix.unterwegs.daten.Gespraech;
import de.evmenix.unterwegs.daten.Teamliste;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Öffnet das Gespräch zum gewählten Eintrag der neuen Nachricht. */
final class NeueNachrichtSeiteOeffnenAktion implements Function0<Unit> {
    final String $name;

    final Function1<? super Gespraech, Unit> $onOeffnen;

    final String $schluessel;

    final Teamliste $team;

    /**
     * The constructor takes the key, name, callback and team in that order. The invoke call below
     * passes them as callback, team, key and name, so a change to either order must match the
     * other.
     */
    NeueNachrichtSeiteOeffnenAktion(String $schluessel, String $name, Function1<? super Gespraech, Unit> $onOeffnen, Teamliste $team) {
        this.$schluessel = $schluessel;
        this.$name = $name;
        this.$onOeffnen = $onOeffnen;
        this.$team = $team;
    }

    @Override
    public Unit invoke() {
        // No result is used. Any effect comes from the call itself.
        NachrichtenKt.NeueNachrichtSeite$oeffne($onOeffnen, $team, $schluessel, $name);
        return Unit.INSTANCE;
    }
}
