/*
 * The shared INSTANCE ignores its argument and answers null every time, so every element gets the
 * same null value.
 */
package de.evmenix.unterwegs.ui;

import kotlin.jvm.functions.Function1;

/** Liefert für jeden Eintrag keinen eigenen Wert. */
public final class NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$5
        implements Function1 {
    /**
     * It holds no state, so one instance serves every call.
     */
    public static final NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$5 INSTANCE = new NachrichtenKt$NachrichtenReiter$lambda$74$lambda$68$lambda$67$lambda$66$$inlined$items$default$5();

    @Override
    public final Void invoke(Object index) {
        // The value is null whatever the argument.
        return null;
    }
}
