// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common.util;

import java.util.*;

public final class OptionalBoolean {
    private static final OptionalBoolean EMPTY = new OptionalBoolean(false, false);
    private static final OptionalBoolean TRUE = new OptionalBoolean(true, true);
    private static final OptionalBoolean FALSE = new OptionalBoolean(true, false);

    private final boolean present;
    private final boolean value;

    private OptionalBoolean(boolean present, boolean value) {
        this.present = present;
        this.value = value;
    }

    public static OptionalBoolean empty() {
        return EMPTY;
    }

    public static OptionalBoolean of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean getAsBoolean() {
        if (!present) throw new NoSuchElementException("No value present");
        return value;
    }

    public boolean orElse(boolean other) {
        return present ? value : other;
    }

    @Override
    public String toString() {
        return present ? "OptionalBoolean[" + value + "]" : "OptionalBoolean.empty";
    }
}
