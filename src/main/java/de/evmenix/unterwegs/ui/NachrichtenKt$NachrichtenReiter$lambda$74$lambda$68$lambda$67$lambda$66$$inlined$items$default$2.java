/*
 * Turns a list position into a key by reading the element at that index from the captured list and
 * passing it through the captured key function.
 */
package de.evmenix.unterwegs.ui;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Liefert den Schlüssel des Eintrags an der Listenposition. */
public final class NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$2
        implements Function1 {
    final Function1 $key;

    final List $items;

    public NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$2(Function1 $key,
            List $items) {
        this.$key = $key;
        this.$items = $items;
    }

    public final Object invoke(int index) {
        // An index outside 0 until size throws from List.get. For example, index 2 on a
        // three-element list yields the key of its third element.
        return $key.invoke($items.get(index));
    }

    @Override
    public Object invoke(Object index) {
        // The boxed argument must be a Number. It is narrowed to int before the lookup.
        return invoke(((Number) index).intValue());
    }
}
