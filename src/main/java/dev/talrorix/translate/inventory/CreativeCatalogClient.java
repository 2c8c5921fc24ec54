package dev.talrorix.translate.inventory;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side holder of the creative catalog received for the current session.
 */
public final class CreativeCatalogClient {
    /**
     * A shared empty reference, so owner is never null.
     */
    private static final WeakReference<TalrorixSession> NOBODY = new WeakReference<>(null);
    private static volatile InventoryPayloads.CreativeCatalog catalog;
    private static volatile WeakReference<TalrorixSession> owner = NOBODY;
    private static volatile int version;
    private static int builtFor = -1;

    private CreativeCatalogClient() {
    }

    static void set(InventoryPayloads.CreativeCatalog payload) {
        TalrorixSession session = SessionManager.current();
        catalog = payload;
        // The catalog belongs to the session that is current when it arrives. With no session,
        // current() will always return null.
        owner = session == null ? NOBODY : new WeakReference<>(session);
        // The version counter makes needsRebuild report a change even when the same payload is
        // sent again.
        version++;
    }

    static void clear(TalrorixSession session) {
        // Only the owning session can clear the catalog, so a later session's catalog is kept.
        if (owner.get() != session) {
            return;
        }
        catalog = null;
        owner = NOBODY;
    }

    // Clears on the client thread, or right away when there is no client.
    static void clearLater(TalrorixSession session) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            clear(session);
            return;
        }
        minecraft.execute(() -> clear(session));
    }

    /** Current catalog, or null when it does not belong to the open session. */
    public static InventoryPayloads.CreativeCatalog current() {
        InventoryPayloads.CreativeCatalog c = catalog;
        if (c == null) {
            return null;
        }
        TalrorixSession session = SessionManager.current();
        // The catalog is hidden once the open session differs from the owner, has closed, or has
        // been collected.
        return session != null && owner.get() == session && !session.isClosed() ? c : null;
    }

    /**
     * True once each time the catalog version, or its absence, changes since the
     * last call.
     */
    public static boolean needsRebuild() {
        // -1 stands for no catalog, so losing the catalog also triggers exactly one rebuild.
        int now = current() == null ? -1 : version;
        if (now == builtFor) {
            return false;
        }
        builtFor = now;
        return true;
    }

    /** The catalog items for a category tab, or null to keep the vanilla contents. */
    public static List<ItemStack> itemsFor(CreativeModeTab tab) {
        InventoryPayloads.CreativeCatalog c = current();
        if (c == null || tab.getType() != CreativeModeTab.Type.CATEGORY) {
            return null;
        }
        Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        // An unregistered tab gets an empty list, which hides its vanilla contents; only a missing
        // catalog or a non-category tab keeps them.
        if (id == null) {
            return List.of();
        }
        return switch (id.getPath()) {
            case "building_blocks" -> c.construction();
            case "natural_blocks" -> c.nature();
            case "tools_and_utilities" -> c.equipment();
            case "ingredients" -> c.items();
            default -> List.of();
        };
    }

    public static String bedrockTabKey(CreativeModeTab tab) {
        if (current() == null) {
            return null;
        }
        Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        if (id == null) {
            return null;
        }
        return switch (id.getPath()) {
            case "building_blocks" -> "construction";
            case "natural_blocks" -> "nature";
            case "tools_and_utilities" -> "equipment";
            case "ingredients" -> "items";
            default -> null;
        };
    }

    /** Whether a catalog or its owning session is still held. */
    static boolean holding() {
        // True while either the catalog or a live owner reference remains.
        return catalog != null || owner.get() != null;
    }
}
