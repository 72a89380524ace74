/*
 * A stored click action. On each call it builds a Gespraech from the captured contact and hands it
 * to the open callback, then returns Unit.
 */
package de.evmenix.unterwegs.ui;

import de.evmenix.unterwegs.daten.Gespraech;
import de.evmenix.unterwegs.daten.Kontakt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Öffnet das Direktgespräch mit dem angetippten Kontakt. */
final class NachrichtenReiterItem2 implements Function0<Unit> {
    final Function1<? super Gespraech, Unit> $onOeffnen;

    final Kontakt $k;

    NachrichtenReiterItem2(Function1<? super Gespraech, Unit> $onOeffnen, Kontakt $k) {
        this.$onOeffnen = $onOeffnen;
        this.$k = $k;
    }

    @Override
    public Unit invoke() {
        String direkt = $k.getDirekt();
        // getDirekt may return null. In that case checkNotNull throws a NullPointerException, and
        // the callback is not reached.
        Intrinsics.checkNotNull(direkt);
        String name = $k.getName();
        // Each call creates a new Gespraech from the direct value and the contact name, with an
        // empty string, null and 0 as the remaining constructor arguments.
        $onOeffnen.invoke(new Gespraech(direkt, name, "", null, 0));
        return Unit.INSTANCE;
    }
}
