/*
 * Declares the payload records that the client's screens and the inventory tasks exchange. Each
 * record is a TalrorixPayload whose type() returns a constant built once from its own path string.
 * Sender and receiver therefore agree on a record through that constant, and no two records here
 * share a path.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.List;

import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * Inventory payloads between the client's screens and the inventory tasks.
 */
public final class InventoryPayloads {
    /**
     * Holder for the payload types only; it is never instantiated.
     */
    private InventoryPayloads() {
    }

    /** What made a click: a slot click, or a merchant's trade selection. */
    public enum ClickOrigin { CLICK, TRADE_SELECT }

    /**
     * A Java container click with every slot, the cursor and the offhand as they were before and
     * after the client predicted it; before and after line up index by index with the menu's slots.
     */
    public record Click(
            ClickOrigin origin, int containerId, int slot, int button, ContainerInput input,
            List<ItemStack> before, List<ItemStack> after,
            ItemStack carriedBefore, ItemStack carriedAfter,
            ItemStack offhandBefore, ItemStack offhandAfter
    ) implements TalrorixPayload {
        /**
         * Because both lists cover every slot, a receiver can find the changed slots by comparing
         * before and after at the same index. The cursor and offhand are carried separately
         * because they are not menu slots.
         */
        public static final Type<Click> TYPE = TalrorixPayload.type("inventory/click");

        @Override
        public Type<Click> type() {
            // Returning the shared constant gives every instance of the record the same type.
            return TYPE;
        }
    }

    /** The player opened their own inventory screen, the creative one when creative is set. */
    public record InventoryOpened(boolean creative) implements TalrorixPayload {
        /**
         * One payload serves both inventory screens, and the flag says which one opened.
         */
        public static final Type<InventoryOpened> TYPE = TalrorixPayload.type("inventory/opened");

        @Override
        public Type<InventoryOpened> type() {
            return TYPE;
        }
    }

    /** The player's inventory screen went away without a close packet. */
    public record InventoryScreenGone() implements TalrorixPayload {
        /**
         * Carries no fields; its arrival alone reports that the screen went away.
         */
        public static final Type<InventoryScreenGone> TYPE = TalrorixPayload.type("inventory/screen_gone");

        @Override
        public Type<InventoryScreenGone> type() {
            return TYPE;
        }
    }

    /** The stack on the creative screen's cursor. */
    public record CreativeCursor(ItemStack carried) implements TalrorixPayload {
        /**
         * Sent on its own because the creative cursor stack is not one of the slots a Click lists.
         */
        public static final Type<CreativeCursor> TYPE = TalrorixPayload.type("inventory/creative_cursor");

        @Override
        public Type<CreativeCursor> type() {
            return TYPE;
        }
    }

    /** The server's creative catalog, split into the creative tabs it fills. */
    public record CreativeCatalog(
            List<ItemStack> construction, List<ItemStack> nature, List<ItemStack> equipment, List<ItemStack> items
    ) implements TalrorixPayload {
        /**
         * A stack's tab is given by the list that holds it: construction, nature, equipment or
         * items.
         */
        public static final Type<CreativeCatalog> TYPE = TalrorixPayload.type("inventory/creative_catalog");

        @Override
        public Type<CreativeCatalog> type() {
            return TYPE;
        }
    }
}
