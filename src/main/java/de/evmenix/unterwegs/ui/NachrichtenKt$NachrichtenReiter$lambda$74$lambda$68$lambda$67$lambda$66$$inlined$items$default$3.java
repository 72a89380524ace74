/*
 * Turns a list position into a content type by reading the element at that index from the captured
 * list and handing it to the captured contentType function.
 */
package de.evmenix.unterwegs.ui;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Liefert den Inhaltstyp des Eintrags an der Listenposition. */
public final class NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$3
        implements Function1 {
    final Function1 $contentType;

    final List $items;

    public NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$3(Function1 $contentType,
            List $items) {
        this.$contentType = $contentType;
        this.$items = $items;
    }

    public final Object invoke(int index) {
        // The element is fetched on each call, so the result follows the list as captured. An
        // out-of-range index throws from List.get.
        return $contentType.invoke($items.get(index));
    }

    @Override
    public Object invoke(Object index) {
        // The generic entry point unboxes the Number argument to int and delegates.
        return invoke(((Number) index).intValue());
    }
}
