/*
 * A stored click action. Each call hands the same captured Gespraech to the captured open callback
 * and returns Unit. The fields are final, so the target conversation stays fixed for the life of
 * the object.
 */
package de.evmenix.unterwegs.ui;

import de.evmenix.unterwegs.daten.Gespraech;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Öffnet das angetippte Gespräch. */
final class NachrichtenReiterItem1 implements Function0<Unit> {
    final Function1<? super Gespraech, Unit> $onOeffnen;

    final Gespraech $g;

    NachrichtenReiterItem1(Function1<? super Gespraech, Unit> $onOeffnen, Gespraech $g) {
        this.$onOeffnen = $onOeffnen;
        this.$g = $g;
    }

    @Override
    public Unit invoke() {
        // Calling it several times opens the same conversation each time.
        $onOeffnen.invoke($g);
        return Unit.INSTANCE;
    }
}
