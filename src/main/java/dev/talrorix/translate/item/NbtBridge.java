/*
 * Converts NBT trees both ways between Bedrock's immutable NbtMap/NbtList and Java's mutable
 * CompoundTag/ListTag. Each public entry point walks a compound's entries and passes each value to
 * a private switch over value types. That switch calls back into the entry point for nested
 * compounds and loops over lists itself. Values it does not recognize come back as null and are
 * left out of compounds. Arrays are cloned in both directions, so neither tree shares array
 * storage with the other.
 */
package dev.talrorix.translate.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtType;

/**
 * Conversion bridge between Bedrock's {@link NbtMap} (immutable
 * compounds) and Java's {@link CompoundTag}. The two trees
 * share a tag-type vocabulary but disagree on container types:
 * Bedrock uses {@code NbtMap}/{@code NbtList}, Java uses mutable
 * {@code CompoundTag}/{@code ListTag}.
 */
public final class NbtBridge {

    private NbtBridge() {}

    /** Bedrock NbtMap → Java CompoundTag. Returns an empty tag for null input. */
    public static CompoundTag toJava(final NbtMap map) {
        final CompoundTag out = new CompoundTag();
        // Never returns null: a null map gives a new empty tag.
        if (map == null) return out;
        for (final Map.Entry<String, Object> e : map.entrySet()) {
            final Tag child = toJavaValue(e.getValue());
            // Entries whose value is null or of a type the switch does not handle are dropped, so
            // the result can have fewer keys than the map.
            if (child != null) out.put(e.getKey(), child);
        }
        return out;
    }

    private static Tag toJavaValue(final Object value) {
        return switch (value) {
            case null -> null;
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            case String s -> StringTag.valueOf(s);
            // Cloned so that changing the Java array tag cannot alter the array held by the
            // Bedrock map.
            case byte[] arr -> new ByteArrayTag(arr.clone());
            case int[] arr -> new IntArrayTag(arr.clone());
            case long[] arr -> new LongArrayTag(arr.clone());
            case NbtMap m -> toJava(m);
            case NbtList<?> list -> {
                final ListTag out = new ListTag();
                for (final Object element : list) {
                    final Tag child = toJavaValue(element);
                    // Unconvertible elements are skipped, so every later element moves down one
                    // index.
                    if (child != null) out.add(child);
                }
                yield out;
            }
            // Java NBT has no boolean tag, so true becomes byte 1 and false byte 0; converting
            // back with toBedrock gives a Byte, not a Boolean.
            case Boolean b -> ByteTag.valueOf(b ? (byte) 1 : (byte) 0);
            default -> null;
        };
    }

    /** Java CompoundTag → Bedrock NbtMap. */
    public static NbtMap toBedrock(final CompoundTag tag) {
        // Null and empty tags both return the shared NbtMap.EMPTY rather than building a new map.
        if (tag == null || tag.isEmpty()) return NbtMap.EMPTY;
        final NbtMapBuilder builder = NbtMap.builder();
        for (final String key : tag.keySet()) {
            final Object value = toBedrockValue(tag.get(key));
            if (value != null) builder.put(key, value);
        }
        return builder.build();
    }

    /**
     * Needed because the list branch calls the raw NbtList constructor with an untyped
     * List<Object>.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toBedrockValue(final Tag tag) {
        return switch (tag) {
            case ByteTag t -> t.value();
            case ShortTag t -> t.value();
            case IntTag t -> t.value();
            case LongTag t -> t.value();
            case FloatTag t -> t.value();
            case DoubleTag t -> t.value();
            case StringTag t -> t.value();
            case ByteArrayTag t -> t.getAsByteArray().clone();
            case IntArrayTag t -> t.getAsIntArray().clone();
            case LongArrayTag t -> t.getAsLongArray().clone();
            case CompoundTag t -> toBedrock(t);
            case ListTag t -> {
                // An empty list has no first element to take a type from, so it maps to
                // NbtList.EMPTY.
                if (t.isEmpty()) yield NbtList.EMPTY;
                final List<Object> values = new ArrayList<>(t.size());
                for (final Tag element : t) {
                    values.add(toBedrockValue(element));
                }
                // The element type comes from the first converted element. For example, a list of
                // IntTag gives Integer values and the type looked up for Integer.
                final NbtType type = NbtType.byClass(values.getFirst().getClass());
                // Compound and nested-list elements get COMPOUND and LIST set explicitly instead
                // of the class lookup result.
                if (values.getFirst() instanceof NbtMap) {
                    yield new NbtList(NbtType.COMPOUND, values);
                }
                if (values.getFirst() instanceof NbtList<?>) {
                    yield new NbtList(NbtType.LIST, values);
                }
                yield new NbtList(type, values);

            }
            // Null and any other tag kind give null, and toBedrock then leaves out that key.
            case null, default -> null;
        };
    }
}
