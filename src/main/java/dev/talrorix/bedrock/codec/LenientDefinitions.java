/*
 * Supplies lenient definition registries to a codec helper, so decoding never fails on an unknown
 * runtime id. Items and camera presets make and cache a named placeholder, while blocks wrap any
 * id. install sets empty registries up front, and the onStartGame, onItemRegistry and
 * onCameraPresets hooks each swap in one brand-new registry, which drops that registry's cached
 * placeholders. Every registry treats any non-null definition as registered.
 */
package dev.talrorix.bedrock.codec;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraPreset;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleNamedDefinition;
import org.cloudburstmc.protocol.common.DefinitionRegistry;
import org.cloudburstmc.protocol.common.NamedDefinition;

public final class LenientDefinitions {

    private LenientDefinitions() {}

    public static void install(BedrockCodecHelper helper) {
        // Empty item and preset tables still resolve every id through placeholders, so packets
        // decoded before the server's tables arrive do not fail.
        helper.setItemDefinitions(new Items());
        helper.setBlockDefinitions(new Blocks(false));
        helper.setCameraPresetDefinitions(new CameraPresets(List.of()));
    }

    public static void onStartGame(BedrockCodecHelper helper, boolean hashedBlockIds) {
        // Replaces the block registry along with its cache; the flag is only stored for hashed().
        helper.setBlockDefinitions(new Blocks(hashedBlockIds));
    }

    public static void onItemRegistry(BedrockCodecHelper helper, List<ItemDefinition> items) {
        // Builds a fresh registry instead of adding to the current one, so ids from an earlier
        // list and earlier placeholders do not carry over.
        Items registry = new Items();
        for (ItemDefinition item : items) {
            registry.add(item);
        }
        helper.setItemDefinitions(registry);
    }

    public static void onCameraPresets(BedrockCodecHelper helper, List<CameraPreset> presets) {
        helper.setCameraPresetDefinitions(new CameraPresets(presets));
    }

    public static final class Items implements DefinitionRegistry<ItemDefinition> {

        private final Map<Integer, ItemDefinition> byId = new ConcurrentHashMap<>();
        private final Map<String, ItemDefinition> byName = new ConcurrentHashMap<>();

        void add(ItemDefinition definition) {
            // A repeated runtime id keeps the later definition, while a repeated identifier keeps
            // the first one in byName.
            byId.put(definition.getRuntimeId(), definition);
            byName.putIfAbsent(definition.getIdentifier(), definition);
        }

        @Override
        public ItemDefinition getDefinition(int runtimeId) {
            // Id 0 is always AIR and never enters the cache.
            if (runtimeId == 0) {
                return ItemDefinition.AIR;
            }
            ItemDefinition known = byId.get(runtimeId);
            if (known != null) {
                return known;
            }
            // computeIfAbsent makes one placeholder per unknown id, so the stat and the log fire
            // once per id; for example, id 42 becomes talrorix:unknown_item_42. The placeholder
            // goes only into byId, so size() and name lookups never see it.
            return byId.computeIfAbsent(runtimeId, id -> {
                DebugStats.inc("net.unknownItems");
                Talrorix.LOG.debug("Server used item runtime id {} it never defined", id);
                return new SimpleItemDefinition("talrorix:unknown_item_" + id, id, false);
            });
        }

        @Override
        public ItemDefinition getDefinition(String identifier) {
            // An unknown name gives null; no placeholder is made here.
            return byName.get(identifier);
        }

        @Override
        public boolean isRegistered(ItemDefinition definition) {
            return definition != null;
        }

        public int size() {
            // Counts distinct identifiers from add(), so duplicates and placeholders are left out.
            return byName.size();
        }
    }

    public static final class Blocks implements DefinitionRegistry<BlockDefinition> {

        private final boolean hashed;
        private final Map<Integer, BlockDefinition> cache = new ConcurrentHashMap<>();

        Blocks(boolean hashed) {
            this.hashed = hashed;
        }

        public boolean hashed() {
            return hashed;
        }

        @Override
        public BlockDefinition getDefinition(int runtimeId) {
            // Accepts every id and returns the same BlockId instance for each id; the hashed flag
            // plays no part in the lookup.
            return cache.computeIfAbsent(runtimeId, BlockId::new);
        }

        @Override
        public boolean isRegistered(BlockDefinition definition) {
            return definition != null;
        }
    }

    /**
     * Record equality makes two BlockIds equal when their runtime ids are equal.
     */
    public record BlockId(int runtimeId) implements BlockDefinition {

        @Override
        public int getRuntimeId() {
            return runtimeId;
        }
    }

    public static final class CameraPresets implements DefinitionRegistry<NamedDefinition> {

        private final Map<Integer, NamedDefinition> byId = new ConcurrentHashMap<>();
        private final Map<String, NamedDefinition> byName = new ConcurrentHashMap<>();

        /** Presets are numbered by their position in the list. */
        CameraPresets(List<CameraPreset> presets) {
            for (int i = 0; i < presets.size(); i++) {
                String identifier = presets.get(i).getIdentifier();
                // A null identifier becomes an empty name and is left out of byName; for example,
                // presets [a, null] give 0→a and 1→empty, and only a can be found by name.
                NamedDefinition definition = new SimpleNamedDefinition(identifier == null ? "" : identifier, i);
                byId.put(i, definition);
                if (identifier != null) {
                    byName.putIfAbsent(identifier, definition);
                }
            }
        }

        @Override
        public NamedDefinition getDefinition(int runtimeId) {
            NamedDefinition known = byId.get(runtimeId);
            if (known != null) {
                return known;
            }
            // An unlisted id gets a cached placeholder such as talrorix:unknown_camera_preset_7,
            // and is counted once per id.
            return byId.computeIfAbsent(runtimeId, id -> {
                DebugStats.inc("net.unknownCameraPresets");
                return new SimpleNamedDefinition("talrorix:unknown_camera_preset_" + id, id);
            });
        }

        @Override
        public NamedDefinition getDefinition(String identifier) {
            return byName.get(identifier);
        }

        @Override
        public boolean isRegistered(NamedDefinition definition) {
            return definition != null;
        }
    }
}
