/*
 * Loads a gzipped JSON array of block-state upgrade schemas once and replays them over old
 * block-state compounds. get builds the single instance lazily, and load parses the schemas, sorts
 * them by version and freezes the list; any parse failure leaves the list empty, so upgrade then
 * returns its input unchanged. Each schema becomes a packed version number plus, per block id, a
 * list of actions that close over data already parsed from the JSON. upgrade copies the tag's name
 * and states into a mutable Block, runs each eligible schema's actions for the current name, and
 * rebuilds a compound only if some schema ran.
 */
package dev.talrorix.translate.world.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Brings a legacy block-state compound up to date by replaying the block state
 * upgrade schemas over it, in version order: remapped states, renamed ids,
 * flattened properties, added and removed properties, remapped property values
 * and renamed properties.
 */
public final class BlockStateUpgrader {
    /**
     * Volatile so the unlocked first read in get sees a fully built instance.
     */
    private static volatile BlockStateUpgrader instance;

    private final List<Schema> schemas;

    private BlockStateUpgrader(List<Schema> schemas) {
        this.schemas = schemas;
    }

    /**
     * Concurrent first callers wait on the class lock and only one runs load; a failed load still
     * yields an instance with no schemas, so it is never retried.
     */
    public static BlockStateUpgrader get() {
        BlockStateUpgrader upgrader = instance;
        if (upgrader == null) {
            synchronized (BlockStateUpgrader.class) {
                upgrader = instance;
                if (upgrader == null) {
                    upgrader = load();
                    instance = upgrader;
                }
            }
        }
        return upgrader;
    }

    private static BlockStateUpgrader load() {
        List<Schema> schemas = new ArrayList<>();
        try (Reader reader = new InputStreamReader(
                new GZIPInputStream(DataLoader.resource("world/block_state_upgrade_schema.json.gz")),
                StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                schemas.add(schema(element.getAsJsonObject()));
            }
        } catch (IOException | RuntimeException ex) {
            Talrorix.LOG.error(
                    "Block state upgrade schemas failed to load; old block states fall back to the closest current state", ex);
            // Partial results are discarded, so the upgrader either has every schema or none.
            schemas.clear();
        }
        // upgrade depends on this ascending order to stamp the highest version it passes.
        schemas.sort((a, b) -> Integer.compare(a.version, b.version));
        return new BlockStateUpgrader(List.copyOf(schemas));
    }

    /**
     * Zero when loading failed.
     */
    public int schemaCount() {
        return schemas.size();
    }

    /** Applies every schema whose version is at or above the tag's own to it. */
    public NbtMap upgrade(NbtMap tag) {
        // Lower-cased so it matches the lower-cased ids that actions are keyed by; a missing name
        // is treated as air.
        String name = StateStrings.namespaced(tag.getString("name", "minecraft:air")).toLowerCase(Locale.ROOT);
        Object versionTag = tag.get("version");
        boolean versioned = versionTag instanceof Number;
        int version = versionTag instanceof Number n ? n.intValue() : 0;
        // A mutable copy, so the actions never touch the input tag's own states.
        Block block = new Block(name, new LinkedHashMap<>(tag.getCompound("states", NbtMap.EMPTY)));
        boolean changed = false;
        for (Schema schema : schemas) {
            // Versioned states newer than this schema (or with a negative version) are
            // skipped; a state without a version goes through every schema.
            if (versioned && (version > schema.version || version < 0)) {
                continue;
            }
            // Looked up with the name as it stood when this schema began.
            List<Action> actions = schema.actions.get(block.name);
            if (actions != null) {
                for (Action action : actions) {
                    // Only a matched remappedStates entry returns true, which skips this schema's
                    // remaining actions for the block.
                    if (action.apply(block)) {
                        break;
                    }
                }
            }
            // A pending rename is applied only after all actions, so later actions in the same
            // schema still match the old id.
            if (block.newName != null) {
                block.name = block.newName;
                block.newName = null;
            }
            // Once a schema runs, the version becomes its version, so every later schema in the
            // sorted list also runs; a tag at version 5 facing schemas 3, 5 and 7 skips 3, runs 5
            // and 7, and leaves with version 7.
            version = schema.version;
            versioned = true;
            // Set even when no action matched, so a rebuilt compound comes back whenever any
            // schema was eligible.
            changed = true;
        }
        if (!changed) {
            return tag;
        }
        // The rebuilt compound holds only name, states and version; any other keys of the input
        // are not carried over.
        return NbtMap.builder()
                .putString("name", block.name)
                .putCompound("states", NbtMap.fromMap(block.states))
                .putInt("version", version)
                .build();
    }

    /** @return {@code true} to stop replaying this schema's later actions. */
    private interface Action {
        boolean apply(Block block);
    }

    /**
     * Actions are keyed by lower-cased block id and kept in the order schema registers them.
     */
    private record Schema(int version, Map<String, List<Action>> actions) {}

    /**
     * Appends, so each id's list keeps the registration order that upgrade replays.
     */
    private static void add(Map<String, List<Action>> actions, String id, Action action) {
        actions.computeIfAbsent(id, k -> new ArrayList<>()).add(action);
    }

    /** A {@code remappedStates} entry: a matching state becomes {@code newState} plus the copied originals. */
    private record Remap(Map<String, Object> oldStates, Map<String, Object> newStates, List<String> copied,
                         String newName, String flattenPrefix, String flattenProperty, String flattenSuffix,
                         Map<String, String> flattenRemaps) {}

    /**
     * The state being upgraded: name and states are changed in place by actions, and newName holds
     * a rename until the schema's actions finish.
     */
    private static final class Block {
        String name;
        Map<String, Object> states;
        String newName;

        Block(String name, Map<String, Object> states) {
            this.name = name;
            this.states = states;
        }
    }

    private static Schema schema(JsonObject root) {
        // Each version part takes eight bits, most significant first; parts 1, 2, 3, 4 give
        // 0x01020304, so versions compare as plain ints only while every part stays below 256.
        int version = root.get("maxVersionMajor").getAsInt() << 24
                | root.get("maxVersionMinor").getAsInt() << 16
                | root.get("maxVersionPatch").getAsInt() << 8
                | root.get("maxVersionRevision").getAsInt();

        Map<String, List<Action>> actions = new HashMap<>();

        // Pre-resolve every remapped property value map so the actions replay cheaply.
        Map<String, List<Object[]>> valueIndex = new HashMap<>();
        // Named lists of old-to-new value pairs that remappedPropertyValues entries refer to by
        // name.
        if (root.get("remappedPropertyValuesIndex") instanceof JsonObject index) {
            for (Map.Entry<String, JsonElement> e : index.entrySet()) {
                List<Object[]> pairs = new ArrayList<>();
                for (JsonElement pair : e.getValue().getAsJsonArray()) {
                    JsonObject p = pair.getAsJsonObject();
                    pairs.add(new Object[]{value(p.getAsJsonObject("old")), value(p.getAsJsonObject("new"))});
                }
                valueIndex.put(e.getKey(), pairs);
            }
        }

        // Registered first, so a matching remap ends the schema before any other action for that
        // id.
        if (root.get("remappedStates") instanceof JsonObject remapped) {
            for (Map.Entry<String, JsonElement> e : remapped.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                List<Remap> remaps = new ArrayList<>();
                for (JsonElement value : e.getValue().getAsJsonArray()) {
                    remaps.add(remap(value.getAsJsonObject()));
                }
                // The first Remap whose oldStates all match wins; an empty oldStates matches any
                // state.
                add(actions, id, block -> {
                    if (!block.name.equals(id)) {
                        return false;
                    }
                    for (Remap remap : remaps) {
                        boolean matches = true;
                        for (Map.Entry<String, Object> want : remap.oldStates.entrySet()) {
                            // equals is type-sensitive, so a byte 1 in the block's states does not
                            // match an int 1 in the schema.
                            if (!want.getValue().equals(block.states.get(want.getKey()))) {
                                matches = false;
                                break;
                            }
                        }
                        if (!matches) {
                            continue;
                        }
                        // The old states are replaced outright: only newStates plus the listed
                        // copied properties that are present survive.
                        Map<String, Object> result = new LinkedHashMap<>(remap.newStates);
                        for (String copied : remap.copied) {
                            if (block.states.containsKey(copied)) {
                                result.put(copied, block.states.get(copied));
                            }
                        }
                        String name = remap.newName;
                        // A flattened name needs the flatten property in the old states; without
                        // it the block keeps its current id.
                        if (name == null && block.states.containsKey(remap.flattenProperty)) {
                            String value = String.valueOf(block.states.get(remap.flattenProperty));
                            value = remap.flattenRemaps.getOrDefault(value, value);
                            // With prefix "minecraft:", property value "red" and suffix "_wool"
                            // this gives "minecraft:red_wool", after any value remap.
                            name = (remap.flattenPrefix + value + remap.flattenSuffix).toLowerCase(Locale.ROOT);
                        }
                        if (name != null) {
                            block.name = name;
                        }
                        block.states = result;
                        // The name is set directly rather than through newName, because returning
                        // true stops this schema's later actions.
                        return true;
                    }
                    return false;
                });
            }
        }

        if (root.get("renamedIds") instanceof JsonObject renamed) {
            for (Map.Entry<String, JsonElement> e : renamed.entrySet()) {
                String newName = e.getValue().getAsString().toLowerCase(Locale.ROOT);
                add(actions, e.getKey().toLowerCase(Locale.ROOT), block -> {
                    // Registered before flattenedProperties, so a flattened name set later in the
                    // same schema overwrites this one.
                    block.newName = newName;
                    return false;
                });
            }
        }

        if (root.get("flattenedProperties") instanceof JsonObject flattened) {
            for (Map.Entry<String, JsonElement> e : flattened.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                JsonObject v = e.getValue().getAsJsonObject();
                String prefix = v.get("prefix").getAsString();
                String property = v.get("flattenedProperty").getAsString();
                String suffix = v.get("suffix").getAsString();
                Map<String, String> remaps = stringMap(v.getAsJsonObject("flattenedValueRemaps"));
                add(actions, id, block -> {
                    if (!block.name.equals(id) || !block.states.containsKey(property)) {
                        return false;
                    }
                    // The flattened property is taken out of the states; String.valueOf turns an
                    // int or byte 3 into "3" before the remap lookup.
                    String value = String.valueOf(block.states.remove(property));
                    value = remaps.getOrDefault(value, value);
                    block.newName = (prefix + value + suffix).toLowerCase(Locale.ROOT);
                    return false;
                });
            }
        }

        if (root.get("addedProperties") instanceof JsonObject added) {
            for (Map.Entry<String, JsonElement> e : added.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                Map<String, Object> toAdd = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> prop : e.getValue().getAsJsonObject().entrySet()) {
                    toAdd.put(prop.getKey(), value(prop.getValue().getAsJsonObject()));
                }
                add(actions, id, block -> {
                    if (block.name.equals(id)) {
                        // putIfAbsent keeps any value the block already has.
                        toAdd.forEach((key, value) -> block.states.putIfAbsent(key, value));
                    }
                    return false;
                });
            }
        }

        if (root.get("removedProperties") instanceof JsonObject removed) {
            for (Map.Entry<String, JsonElement> e : removed.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                List<String> properties = new ArrayList<>();
                for (JsonElement property : e.getValue().getAsJsonArray()) {
                    properties.add(property.getAsString());
                }
                add(actions, id, block -> {
                    if (block.name.equals(id)) {
                        properties.forEach(block.states::remove);
                    }
                    return false;
                });
            }
        }

        if (root.get("remappedPropertyValues") instanceof JsonObject values) {
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                Map<String, List<Object[]>> mapping = new HashMap<>();
                for (Map.Entry<String, JsonElement> prop : e.getValue().getAsJsonObject().entrySet()) {
                    // An index name absent from remappedPropertyValuesIndex leaves that property
                    // without a mapping.
                    List<Object[]> pairs = valueIndex.get(prop.getValue().getAsString());
                    if (pairs != null) {
                        mapping.put(prop.getKey(), pairs);
                    }
                }
                add(actions, id, block -> {
                    if (!block.name.equals(id)) {
                        return false;
                    }
                    for (Map.Entry<String, List<Object[]>> prop : mapping.entrySet()) {
                        Object current = block.states.get(prop.getKey());
                        if (current == null) {
                            continue;
                        }
                        for (Object[] pair : prop.getValue()) {
                            // The first pair whose old value equals the current one decides; no
                            // match leaves the value as it was.
                            if (pair[0].equals(current)) {
                                block.states.put(prop.getKey(), pair[1]);
                                break;
                            }
                        }
                    }
                    return false;
                });
            }
        }

        if (root.get("renamedProperties") instanceof JsonObject renamedProperties) {
            for (Map.Entry<String, JsonElement> e : renamedProperties.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                Map<String, String> renames = stringMap(e.getValue().getAsJsonObject());
                add(actions, id, block -> {
                    if (!block.name.equals(id)) {
                        return false;
                    }
                    for (Map.Entry<String, String> rename : renames.entrySet()) {
                        // Moves the value to the new key, overwriting anything already there; a
                        // property the block lacks is left alone.
                        Object value = block.states.remove(rename.getKey());
                        if (value != null) {
                            block.states.put(rename.getValue(), value);
                        }
                    }
                    return false;
                });
            }
        }

        return new Schema(version, actions);
    }

    private static Remap remap(JsonObject object) {
        Map<String, Object> oldStates = states(object.get("oldState"));
        Map<String, Object> newStates = states(object.get("newState"));
        List<String> copied = new ArrayList<>();
        if (object.get("copiedState") instanceof JsonArray copiedArray) {
            for (JsonElement copy : copiedArray) {
                copied.add(copy.getAsString());
            }
        }
        // An explicit newName takes priority over newFlattenedName.
        if (object.has("newName")) {
            return new Remap(oldStates, newStates, copied, object.get("newName").getAsString().toLowerCase(Locale.ROOT),
                    null, null, null, Map.of());
        }
        JsonObject flattened = object.getAsJsonObject("newFlattenedName");
        if (flattened == null) {
            // Propagates to load, which then discards every schema.
            throw new IllegalArgumentException("remapped state without a new name");
        }
        return new Remap(oldStates, newStates, copied, null, flattened.get("prefix").getAsString(),
                flattened.get("flattenedProperty").getAsString(), flattened.get("suffix").getAsString(),
                stringMap(flattened.getAsJsonObject("flattenedValueRemaps")));
    }

    /**
     * A missing or non-object element yields an empty map, which as oldState matches every state.
     */
    private static Map<String, Object> states(JsonElement element) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (element instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> state : object.entrySet()) {
                out.put(state.getKey(), value(state.getValue().getAsJsonObject()));
            }
        }
        return out;
    }

    /**
     * A null object yields an empty map, so lookups fall back to the original value.
     */
    private static Map<String, String> stringMap(JsonObject object) {
        Map<String, String> out = new HashMap<>();
        if (object != null) {
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    /** One of the file's {@code {"int":..}/{"byte":..}/{"string":..}} property descriptors. */
    private static Object value(JsonObject object) {
        // Keys are checked in the order int, byte, string; an unknown descriptor throws, which
        // makes load discard every schema.
        if (object.has("int")) {
            return object.get("int").getAsInt();
        }
        if (object.has("byte")) {
            return object.get("byte").getAsByte();
        }
        if (object.has("string")) {
            return object.get("string").getAsString();
        }
        throw new IllegalArgumentException("unknown block state value " + object);
    }
}
