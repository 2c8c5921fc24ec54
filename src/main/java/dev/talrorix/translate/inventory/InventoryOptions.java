/*
 * Keeps recipe-book open and filtering state for crafting and for the three furnace kinds,
 * mirrored between Bedrock and Java. Bedrock option packets update the stored tabs and layouts
 * plus one Java RecipeBookSettings object, and a copy of that object is then sent to Java. Java
 * setting changes update the same object and send a Bedrock options packet built from the stored
 * tab and layout state. The settings object and the furnaces map are the state shared by both
 * directions.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundRecipeBookSettingsPacket;
import net.minecraft.network.protocol.game.ServerboundRecipeBookChangeSettingsPacket;
import net.minecraft.stats.RecipeBookSettings;
import net.minecraft.world.inventory.RecipeBookType;

import org.cloudburstmc.protocol.bedrock.data.FurnaceOptions;
import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryLayout;
import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryTabLeft;
import org.cloudburstmc.protocol.bedrock.data.inventory.InventoryTabRight;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerFurnaceOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerInventoryOptionsPacket;

/** Normalizes both recipe-book vocabularies into one cloned Java settings object. */
/** Keeps Bedrock layout and tab details needed for an echo, not only Java's booleans. */
final class InventoryOptions {

    /**
     * Sessions with a protocol below this value never receive a furnace options packet from
     * onJavaChange.
     */
    private static final int FURNACE_OPTIONS_PROTOCOL = 2193;

    private final InventoryTracker t;
    /**
     * Mutated in place by both directions; sendJava sends settings.copy(), not this live object.
     */
    private final RecipeBookSettings settings = new RecipeBookSettings();
    /**
     * The last Bedrock tabs and layouts, starting at NONE, are kept so an outgoing Bedrock packet
     * can preserve the tabs the player had.
     */
    private InventoryTabLeft leftTab = InventoryTabLeft.NONE;
    private InventoryTabRight rightTab = InventoryTabRight.NONE;
    private InventoryLayout layout = InventoryLayout.NONE;
    private InventoryLayout craftingLayout = InventoryLayout.NONE;
    /**
     * Holds the last options per furnace type, so a Java change can keep that furnace's existing
     * left tab.
     */
    private final Map<SetPlayerFurnaceOptionsPacket.FurnaceType, FurnaceOptions> furnaces =
            new EnumMap<>(SetPlayerFurnaceOptionsPacket.FurnaceType.class);

    InventoryOptions(InventoryTracker tracker) {
        this.t = tracker;
    }

    void onInventoryOptions(SetPlayerInventoryOptionsPacket p) {
        // Null fields from the packet are stored as NONE, so later comparisons never see null.
        leftTab = orNone(p.getLeftTab(), InventoryTabLeft.NONE);
        rightTab = orNone(p.getRightTab(), InventoryTabRight.NONE);
        layout = orNone(p.getLayout(), InventoryLayout.NONE);
        craftingLayout = orNone(p.getCraftingLayout(), InventoryLayout.NONE);
        // The main layout decides unless it is NONE, in which case the crafting layout is used;
        // for example, NONE plus INVENTORY_ONLY gives closed.
        settings.setOpen(RecipeBookType.CRAFTING, bookOpen(leftTab, rightTab,
                layout != InventoryLayout.NONE ? layout : craftingLayout));
        settings.setFiltering(RecipeBookType.CRAFTING, p.isFiltering());
        sendJava();
        DebugStats.inc("inventory.optionsReceived");
    }

    void onFurnaceOptions(SetPlayerFurnaceOptionsPacket p) {
        RecipeBookType type = javaType(p.getType());
        FurnaceOptions options = p.getOptions();
        // A NONE or missing furnace type maps to no Java book, so such packets, or those with null
        // options, change nothing and send nothing.
        if (type == null || options == null) {
            return;
        }
        furnaces.put(p.getType(), options);
        settings.setOpen(type, furnaceOpen(options));
        settings.setFiltering(type, options.isFiltering());
        sendJava();
        DebugStats.inc("inventory.optionsReceived");
    }

    void onJavaChange(ServerboundRecipeBookChangeSettingsPacket p) {
        RecipeBookType type = p.getBookType();
        boolean open = p.isOpen();
        settings.setOpen(type, open);
        settings.setFiltering(type, p.isFiltering());

        if (type == RecipeBookType.CRAFTING) {
            // When opening, an existing recipe tab is kept and otherwise replaced with
            // RECIPE_SEARCH, and an empty right tab becomes CRAFTING. When closing, the left tab
            // becomes SURVIVAL and only a CRAFTING right tab is swapped to ARMOR.
            if (open) {
                if (!recipeTab(leftTab)) {
                    leftTab = InventoryTabLeft.RECIPE_SEARCH;
                }
                if (rightTab == InventoryTabRight.NONE) {
                    rightTab = InventoryTabRight.CRAFTING;
                }
            } else {
                leftTab = InventoryTabLeft.SURVIVAL;
                if (rightTab == InventoryTabRight.CRAFTING) {
                    rightTab = InventoryTabRight.ARMOR;
                }
            }

            // Both layouts are set to the same value, so a later bookOpen check gives the same
            // answer whichever one it reads.
            layout = open ? InventoryLayout.DEFAULT : InventoryLayout.INVENTORY_ONLY;
            craftingLayout = layout;

            SetPlayerInventoryOptionsPacket out = new SetPlayerInventoryOptionsPacket();
            out.setLeftTab(leftTab);
            out.setRightTab(rightTab);
            out.setFiltering(p.isFiltering());
            out.setLayout(layout);
            out.setCraftingLayout(craftingLayout);
            t.session.sendBedrock(out);
        } else {
            // The Java settings were already updated above, so on older protocols only the Bedrock
            // echo is skipped.
            if (t.session.protocol() < FURNACE_OPTIONS_PROTOCOL) {
                return;
            }
            // CRAFTING never reaches this branch, so the furnace type here is FURNACE,
            // BLAST_FURNACE or SMOKER.
            SetPlayerFurnaceOptionsPacket.FurnaceType furnace = bedrockType(type);
            FurnaceOptions old = furnaces.get(furnace);
            // Opening keeps a previous recipe tab or falls back to RECIPE_SEARCH; closing always
            // forces INVENTORY, whatever was stored.
            FurnaceOptions.FurnaceLeftTabIndex tab = old == null
                    ? FurnaceOptions.FurnaceLeftTabIndex.NONE : old.getLeftTabIndex();
            if (open && !furnaceRecipeTab(tab)) {
                tab = FurnaceOptions.FurnaceLeftTabIndex.RECIPE_SEARCH;
            }
            if (!open) {
                tab = FurnaceOptions.FurnaceLeftTabIndex.INVENTORY;
            }

            FurnaceOptions options = new FurnaceOptions(tab, p.isFiltering(),
                    open ? FurnaceOptions.FurnaceLayout.DEFAULT
                            : FurnaceOptions.FurnaceLayout.INVENTORY_ONLY);
            furnaces.put(furnace, options);

            SetPlayerFurnaceOptionsPacket out = new SetPlayerFurnaceOptionsPacket();
            out.setType(furnace);
            out.setOptions(options);
            t.session.sendBedrock(out);
        }
        DebugStats.inc("inventory.optionsSent");
    }

    private void sendJava() {
        t.session.sendJava(new ClientboundRecipeBookSettingsPacket(settings.copy()));
    }

    /**
     * An explicit layout wins: anything except INVENTORY_ONLY counts as open. With no layout, tabs
     * decide; for example, left SURVIVAL with right CRAFTING gives open.
     */
    static boolean bookOpen(InventoryTabLeft left, InventoryTabRight right, InventoryLayout layout) {
        if (layout != null && layout != InventoryLayout.NONE) {
            return layout != InventoryLayout.INVENTORY_ONLY;
        }
        return recipeTab(left) || right == InventoryTabRight.CRAFTING;
    }

    /**
     * Uses the same rule as bookOpen: a real layout decides first, and otherwise the left tab
     * alone decides.
     */
    static boolean furnaceOpen(FurnaceOptions options) {
        FurnaceOptions.FurnaceLayout layout = options.getLayout();
        if (layout != null && layout != FurnaceOptions.FurnaceLayout.NONE) {
            return layout != FurnaceOptions.FurnaceLayout.INVENTORY_ONLY;
        }
        return furnaceRecipeTab(options.getLeftTabIndex());
    }

    private static boolean recipeTab(InventoryTabLeft tab) {
        // Any left tab other than NONE or SURVIVAL counts as a recipe tab, including tabs added to
        // the enum later.
        return tab != null && tab != InventoryTabLeft.NONE && tab != InventoryTabLeft.SURVIVAL;
    }

    private static boolean furnaceRecipeTab(FurnaceOptions.FurnaceLeftTabIndex tab) {
        return tab != null && tab != FurnaceOptions.FurnaceLeftTabIndex.NONE
                && tab != FurnaceOptions.FurnaceLeftTabIndex.INVENTORY;
    }

    private static RecipeBookType javaType(SetPlayerFurnaceOptionsPacket.FurnaceType type) {
        return switch (type) {
            // The case null label lets a null packet type return null instead of throwing from the
            // switch.
            case null -> null;
            case FURNACE -> RecipeBookType.FURNACE;
            case BLAST_FURNACE -> RecipeBookType.BLAST_FURNACE;
            case SMOKER -> RecipeBookType.SMOKER;
            case NONE -> null;
        };
    }

    private static SetPlayerFurnaceOptionsPacket.FurnaceType bedrockType(RecipeBookType type) {
        return switch (type) {
            case FURNACE -> SetPlayerFurnaceOptionsPacket.FurnaceType.FURNACE;
            case BLAST_FURNACE -> SetPlayerFurnaceOptionsPacket.FurnaceType.BLAST_FURNACE;
            case SMOKER -> SetPlayerFurnaceOptionsPacket.FurnaceType.SMOKER;
            case CRAFTING -> SetPlayerFurnaceOptionsPacket.FurnaceType.NONE;
        };
    }

    private static <E> E orNone(E value, E none) {
        return value == null ? none : value;
    }
}
