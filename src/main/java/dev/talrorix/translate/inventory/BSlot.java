/*
 * An immutable Bedrock slot address made of an area, a slot number and a dynamic container id,
 * which is 0 in every factory except dynamic(). The of() methods turn protocol container types
 * into these areas, so different protocol types can land on the same address. Being a record, two
 * BSlot values are equal when all three parts match.
 */
package dev.talrorix.translate.inventory;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequestSlotData;

/**
 * Bedrock inventory slot, addressed the way the protocol addresses it: a container area and a slot within it
 * ({@link ItemStackRequestSlotData}).
 */
public record BSlot(Area area, int slot, int dynamicId) {

    /** Named Bedrock inventory areas. */
    public enum Area {
        /**
         * Only DYNAMIC slots get a non-zero dynamicId from the factories here, so that field tells
         * bundles apart only in this area.
         */
        INVENTORY, OFFHAND, ARMOR, UI, CONTAINER, DYNAMIC
    }

    /**
     * The cursor and created output are plain slot numbers inside the UI area; isCursor and
     * isCreatedOutput test against these values.
     */
    public static final int UI_CURSOR = 0;
    public static final int UI_CREATED_OUTPUT = 50;

    /** The UI slot Bedrock calls "cursor": holds the carried stack. */
    public static final BSlot CURSOR = ui(UI_CURSOR);
    public static final BSlot CREATED_OUTPUT = ui(UI_CREATED_OUTPUT);

    /**
     * There is one offhand address, and of() returns it whatever slot number the request carries.
     */
    public static final BSlot OFFHAND = new BSlot(Area.OFFHAND, 0, 0);

    public static BSlot inventory(int slot) {
        return new BSlot(Area.INVENTORY, slot, 0);
    }

    public static BSlot armor(int slot) {
        return new BSlot(Area.ARMOR, slot, 0);
    }

    public static BSlot ui(int slot) {
        return new BSlot(Area.UI, slot, 0);
    }

    public static BSlot container(int slot) {
        return new BSlot(Area.CONTAINER, slot, 0);
    }

    public static BSlot dynamic(int dynamicId, int slot) {
        return new BSlot(Area.DYNAMIC, slot, dynamicId);
    }

    /**
     * HOTBAR, INVENTORY and HOTBAR_AND_INVENTORY all become the INVENTORY area with the slot
     * unchanged, so hotbar slot 3 and inventory slot 3 give equal values. The listed crafting,
     * station and trade types become UI slots with their number kept.
     */
    public static BSlot of(ContainerSlotType type, int slot, Integer dynamicId) {
        return switch (type) {
            case HOTBAR, INVENTORY, HOTBAR_AND_INVENTORY -> inventory(slot);
            case OFFHAND -> OFFHAND;
            case ARMOR -> armor(slot);
            // A missing dynamic id becomes 0.
            case DYNAMIC_CONTAINER -> dynamic(dynamicId == null ? 0 : dynamicId, slot);
            case CURSOR, CREATED_OUTPUT, CRAFTING_INPUT, CRAFTING_OUTPUT, ANVIL_INPUT, ANVIL_MATERIAL,
                 ANVIL_RESULT, SMITHING_TABLE_INPUT, SMITHING_TABLE_MATERIAL, SMITHING_TABLE_RESULT,
                 SMITHING_TABLE_TEMPLATE, ENCHANTING_INPUT, ENCHANTING_MATERIAL, BEACON_PAYMENT,
                 LOOM_INPUT, LOOM_DYE, LOOM_MATERIAL, LOOM_RESULT, CARTOGRAPHY_INPUT,
                 CARTOGRAPHY_ADDITIONAL, CARTOGRAPHY_RESULT, GRINDSTONE_INPUT, GRINDSTONE_ADDITIONAL,
                 GRINDSTONE_RESULT, STONECUTTER_INPUT, STONECUTTER_RESULT, TRADE_INGREDIENT_1,
                 TRADE_INGREDIENT_2, TRADE_RESULT, TRADE2_INGREDIENT_1, TRADE2_INGREDIENT_2,
                 TRADE2_RESULT, COMPOUND_CREATOR_INPUT, COMPOUND_CREATOR_OUTPUT, ELEMENT_CONSTRUCTOR_OUTPUT,
                 MATERIAL_REDUCER_INPUT, MATERIAL_REDUCER_OUTPUT, LAB_TABLE_INPUT -> ui(slot);
            // Every protocol type not named above becomes a CONTAINER slot with dynamicId 0.
            default -> container(slot);
        };
    }

    /**
     * Slot of a request entry. The full container name, when present, takes precedence over the bare container
     * type and supplies the dynamic id.
     */
    public static BSlot of(ItemStackRequestSlotData data) {
        FullContainerName full = data.getContainerName();
        ContainerSlotType type = full != null ? full.getContainer() : data.getContainer();
        // Without a full container name there is no dynamic id, so a DYNAMIC_CONTAINER entry then
        // resolves to dynamic id 0.
        return of(type, data.getSlot(), full == null ? null : full.getDynamicId());
    }

    /**
     * Compares area and slot number only and ignores dynamicId.
     */
    public boolean isCursor() {
        return area == Area.UI && slot == UI_CURSOR;
    }

    public boolean isCreatedOutput() {
        return area == Area.UI && slot == UI_CREATED_OUTPUT;
    }
}
