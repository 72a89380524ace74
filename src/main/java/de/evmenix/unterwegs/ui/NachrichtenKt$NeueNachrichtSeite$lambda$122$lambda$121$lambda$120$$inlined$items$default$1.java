/*
 * A single stateless INSTANCE whose invoke returns null no matter which argument arrives, null
 * included.
 */
package de.evmenix.unterwegs.ui;

import kotlin.jvm.functions.Function1;

/** Liefert für jeden Eintrag keinen eigenen Wert. */
public final class NachrichtenKt$NeueNachrichtSeite$lambda$122$lambda$121$lambda$120$$inlined$items$default$1
        implements Function1 {
    /**
     * No fields exist, so sharing one instance is enough.
     */
    public static final NachrichtenKt$NeueNachrichtSeite$lambda$122$lambda$121$lambda$120$$inlined$items$default$1 INSTANCE = new NachrichtenKt$NeueNachrichtSeite$lambda$122$lambda$121$lambda$120$$inlined$items$default$1();

    @Override
    public final Void invoke(Object it) {
        // The argument is not used.
        return null;
    }
}
