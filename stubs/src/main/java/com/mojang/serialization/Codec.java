// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

/** Turns a value into a serialized form. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** A codec for lists of A: each element encoded with this codec, joined with {@link DynamicOps#createList}. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> one = element.encodeStart(ops, value);
                    // The first failure is returned at once, while Mojang's list codec encodes
                    // every element and joins the errors.
                    if (!one.isSuccess()) return one;
                    encoded.add(one.getOrThrow(IllegalStateException::new));
                }
                return DataResult.success(ops.createList(encoded));
            }
        };
    }
}
