// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.serialization;

import java.util.List;

/** A serialized form (such as JSON) that codecs encode into. */
public interface DynamicOps<T> {
    /** The form of a list of already encoded values; null where the form has no lists here. */
    default T createList(List<T> values) {
        return null;
    }
}
