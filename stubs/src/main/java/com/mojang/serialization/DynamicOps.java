// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A serialized form (such as JSON) that codecs encode into. */
public interface DynamicOps<T> {
    /** The form of a list of already encoded values; null where the form has no lists here. */
    default T createList(List<T> values) {
        return null;
    }

    /** The form of a string; null where the form has no strings here. */
    default T createString(String value) {
        return null;
    }

    /** The form of a boolean; null where the form has no booleans here. */
    default T createBoolean(boolean value) {
        return null;
    }

    /** The form of a map of already encoded keys and values; null where the form has no maps here. */
    default T createMap(Map<T, T> map) {
        return null;
    }
}
