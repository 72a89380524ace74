/*
 * Draws one conversation row of a lazy list. The row takes its Gespraech from the captured list by
 * index. A click action that calls the captured open callback with that conversation is remembered
 * across recompositions, and GespraechZeile draws the row with that action. When the composer's
 * change check says no work is needed, the body is skipped.
 */
package de.evmenix.unterwegs.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import de.evmenix.unterwegs.daten.Gespraech;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/** Zeichnet eine Gesprächszeile der Liste. */
public final class NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$4
        implements Function4 {
    final List $items;

    final Function1 $onOeffnen;

    public NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$4(List $items,
            Function1 $onOeffnen) {
        this.$items = $items;
        this.$onOeffnen = $onOeffnen;
    }

    public final void invoke(LazyItemScope $this$items, int index, Composer $composer, int $dirty) {
        int $dirty1 = $dirty;
        ComposerKt.sourceInformation($composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // The scope and the index are compared only when the incoming mask leaves their state
        // open. The result goes into the local copy, so the later test sees it.
        if (($dirty & 6) == 0) {
            $dirty1 |= $composer.changed($this$items) ? 4 : 2;
        }
        if (($dirty & 48) == 0) {
            $dirty1 |= $composer.changed(index) ? 32 : 16;
        }
        // If shouldExecute refuses, the else branch skips the whole group and keeps the previously
        // drawn row.
        if ($composer.shouldExecute(($dirty1 & 147) != 146, $dirty1 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, $dirty1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The cast requires every list element to be a Gespraech. An index beyond the list
            // throws from List.get.
            Gespraech g = (Gespraech) $items.get(index);
            $composer.startReplaceGroup(1716854409);
            ComposerKt.sourceInformation($composer, "CN(g)*288@14454L16,288@14436L34:Nachrichten.kt#4t9cpn");
            ComposerKt.sourceInformationMarkerStart($composer, 1995045608, "CC(remember):Nachrichten.kt#9igjgp");
            boolean geaendert = $composer.changed($onOeffnen);
            // Both inputs are compared, so a new callback or a different conversation at this
            // position produces a fresh action.
            geaendert |= $composer.changed(g);
            Object aktion = $composer.rememberedValue();
            boolean ungueltig = geaendert;
            // On first composition the slot holds the empty marker, which also forces the action
            // to be created.
            if (ungueltig || aktion == Composer.Companion.getEmpty()) {
                aktion = new NachrichtenReiterItem1($onOeffnen, g);
                $composer.updateRememberedValue(aktion);
            }
            ComposerKt.sourceInformationMarkerEnd($composer);
            // The remembered action, not a new one, is passed on, so an unchanged row hands
            // GespraechZeile the same callback object.
            NachrichtenKt.GespraechZeile(g, (Function0) aktion, $composer, 0);
            $composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // The generic entry unboxes the index and mask Numbers, casts the scope and composer, and
        // always returns Unit.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
