package dev.talrorix.translate.pack;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.inventory.Inventories;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemModelHook;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;

/**
 * Registers Java item models, by server identifier, for the item icons the packs name and for
 * the icons the server's custom items carry.
 */
public final class PackItems {
    private PackItems() {}

    /** Reads the custom items' icons into session state and registers them. */
    static void onItemRegistry(TalrorixSession session, List<ItemDefinition> items) {
        PackState state = PackState.of(session);
        BedrockItemRegistry registry = session.state(BedrockItemRegistry.class);
        for (ItemDefinition item : items) {
            BedrockItemRegistry.Properties properties = registry.properties(item.getIdentifier());
            // Items without an icon are not recorded and remove nothing, so an icon stored earlier
            // stays. The handheld flag is stored only together with an icon.
            if (properties.icon() != null) {
                state.customItemIcons.put(item.getIdentifier(), properties.icon());
                state.customItemHandheld.put(item.getIdentifier(), properties.handEquipped());
            }
        }
        // Everything is registered again, not just these items; register returns false for models
        // that did not change.
        registerAll(session);
    }

    /**
     * Registers the pack's item icons and every known custom item icon. An entry without a
     * model keeps the previously registered one.
     */
    static void registerAll(TalrorixSession session) {
        PackState state = PackState.of(session);
        PackContent content = state.content();
        boolean changed = false;
        if (content != null) {
            // Pack icons go first and custom items after, so a custom item with the same
            // identifier and a resolvable model replaces the pack's hook. Pack icons are never
            // handheld.
            for (Map.Entry<String, String> legacy : content.itemIcons.entrySet()) {
                changed |= register(state, legacy.getKey(), legacy.getValue(), false);
            }
        }
        for (Map.Entry<String, String> icon : state.customItemIcons.entrySet()) {
            // A missing handheld entry counts as false.
            changed |= register(state, icon.getKey(), icon.getValue(),
                    Boolean.TRUE.equals(state.customItemHandheld.get(icon.getKey())));
        }
        // Changed during play: flag it, and refreshIfChanged repaints later.
        if (changed && state.started()) {
            state.itemModelsChangedInPlay = true;
        }
    }

    /** Refreshes the inventories when {@link #registerAll} changed a model after the session started. */
    static void refreshIfChanged(TalrorixSession session) {
        PackState state = PackState.of(session);
        if (!state.itemModelsChangedInPlay) {
            return;
        }
        // The flag is cleared even when refreshInPlay then skips because the session closed.
        state.itemModelsChangedInPlay = false;
        refreshInPlay(session, state);
    }

    /** Drops every registered model hook. */
    static void unregisterAll(TalrorixSession session) {
        PackState state = PackState.of(session);
        // Taken before the clear, so the refresh runs only when some hook was actually dropped.
        boolean changed = !state.itemModelsById.isEmpty();
        for (String identifier : state.itemModelsById.keySet()) {
            ItemModelHook.unregister(identifier);
        }
        state.itemModelsById.clear();
        state.plannedItemModels(Map.of());
        if (changed) {
            refreshInPlay(session, state);
        }
    }

    private static void refreshInPlay(TalrorixSession session, PackState state) {
        if (!state.started() || session.isClosed()) {
            return;
        }
        Inventories.refreshAll(session);
        DebugStats.inc("pack.items.refreshed");
    }

    /** True when the hook was added or moved. */
    private static boolean register(PackState state, String identifier, String shortname, boolean handheld) {
        Identifier model = state.itemModel(shortname, handheld);
        if (model == null) {
            return false;
        }
        // The same model already hooked is not registered again. A null model above keeps any
        // earlier hook.
        if (model.equals(state.itemModelsById.get(identifier))) {
            return false;
        }
        ItemModelHook.register(identifier, model);
        state.itemModelsById.put(identifier, model);
        DebugStats.inc("pack.items.registered");
        return true;
    }
}
