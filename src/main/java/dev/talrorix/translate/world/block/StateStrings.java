/*
 * Builds comparable string keys for Bedrock block states and parses Java state strings. bedrockKey
 * works from a name and NBT states, and canonicalize works from a key written as text. Both add a
 * namespace to the name, lower-case it, normalise values with valueString, sort properties through
 * a TreeMap and format with join, so equal states always give the same string. parseJava instead
 * resolves a Java string against the block registry.
 */
package dev.talrorix.translate.world.block;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.cloudburstmc.nbt.NbtMap;

/**
 * The string forms of block states: one canonical key per Bedrock state
 * ({@code name[prop=value,...]}, properties sorted, values in {@link #valueString} form, the bare
 * name when there are none), and Java state strings parsed into states.
 */
public final class StateStrings {
    private StateStrings() {
    }

    /** The name with {@code minecraft:} added when it has no namespace. */
    public static String namespaced(String name) {
        // Any colon counts as a namespace, so "foo:bar" is left alone and "stone" becomes
        // "minecraft:stone".
        return name.indexOf(':') >= 0 ? name : "minecraft:" + name;
    }

    /** The canonical key of a Bedrock block state. */
    public static String bedrockKey(String name, NbtMap states) {
        // Only the name is lower-cased; property names and values keep their case.
        String id = namespaced(name).toLowerCase(Locale.ROOT);
        if (states == null || states.isEmpty()) {
            return id;
        }
        // Sorting by property name means the order of entries in the NBT never changes the key.
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> e : states.entrySet()) {
            sorted.put(e.getKey(), valueString(e.getValue()));
        }
        return join(id, sorted);
    }

    /** A key as written in the mappings file, {@code name[prop=value,...]}, in {@link #bedrockKey}'s form. */
    public static String canonicalize(String key) {
        int open = key.indexOf('[');
        // The name is trimmed, namespaced and then lower-cased, so " Stone " becomes
        // "minecraft:stone".
        String id = namespaced((open < 0 ? key : key.substring(0, open)).trim()).toLowerCase(Locale.ROOT);
        if (open < 0) {
            return id;
        }
        Map<String, String> sorted = new TreeMap<>();
        // A missing closing bracket is tolerated: everything after '[' is taken as the body.
        String body = key.substring(open + 1, key.endsWith("]") ? key.length() - 1 : key.length());
        for (String pair : body.split(",")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped, so "Wool[color=red,bad,=x]" becomes
            // "minecraft:wool[color=red]".
            if (eq > 0) {
                sorted.put(pair.substring(0, eq).trim(), valueString(pair.substring(eq + 1).trim()));
            }
        }
        // "stone[]" has no usable pairs and gives the bare name, matching what bedrockKey returns
        // for empty states.
        return sorted.isEmpty() ? id : join(id, sorted);
    }

    /** One string per state value, so byte, int and boolean forms of the same value compare equal. */
    public static String valueString(Object value) {
        if (value instanceof Boolean b) {
            // Booleans become "1" and "0" so they match byte states stored as 1 and 0.
            return b ? "1" : "0";
        }
        if (value instanceof Number n) {
            // Going through longValue makes a byte 1, an int 1 and a long 1 all give "1".
            return Long.toString(n.longValue());
        }
        String s = String.valueOf(value);
        // The exact texts "true" and "false" map to 1 and 0, so a key written with booleans
        // matches NBT byte states; other text, such as "north", passes through.
        return switch (s) {
            case "true" -> "1";
            case "false" -> "0";
            default -> s;
        };
    }

    /** A Java state string {@code minecraft:x[prop=value,...]} as a state, or null if any part is unknown. */
    public static BlockState parseJava(String text) {
        int open = text.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        // Text that is not a valid identifier ends the parse with null.
        if (id == null) {
            return null;
        }
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isEmpty()) {
            return null;
        }
        // Parsing starts from the default state, so properties that are not listed keep their
        // default values.
        BlockState state = block.get().defaultBlockState();
        if (open < 0) {
            return state;
        }
        String body = text.substring(open + 1, text.endsWith("]") ? text.length() - 1 : text.length());
        for (String pair : body.split(",")) {
            // Empty pairs, as in "x[]" or after a trailing comma, are skipped rather than
            // rejected.
            if (pair.isBlank()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair with no '=', an empty name or a name the block does not have leaves property
            // null, and that makes the whole result null.
            Property<?> property = eq > 0 ? block.get().getStateDefinition().getProperty(pair.substring(0, eq).trim()) : null;
            state = property == null ? null : with(state, property, pair.substring(eq + 1).trim());
            if (state == null) {
                return null;
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // A value the property does not accept gives null, which parseJava passes on as a failed
        // parse.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }

    private static String join(String id, Map<String, String> sorted) {
        StringBuilder out = new StringBuilder(id).append('[');
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            // A comma goes before every pair except the first, which is detected by the builder
            // still ending in '['. For example, {a=1, b=0} gives "id[a=1,b=0]".
            if (out.charAt(out.length() - 1) != '[') {
                out.append(',');
            }
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        return out.append(']').toString();
    }
}
