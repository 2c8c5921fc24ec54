// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x1 = register("generic_9x1");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x2 = register("generic_9x2");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = register("generic_9x3");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x4 = register("generic_9x4");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x5 = register("generic_9x5");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = register("generic_9x6");
    public static final MenuType<AbstractContainerMenu> GENERIC_3x3 = register("generic_3x3");
    public static final MenuType<AbstractContainerMenu> CRAFTER_3x3 = register("crafter_3x3");
    public static final MenuType<AbstractContainerMenu> ANVIL = register("anvil");
    public static final MenuType<AbstractContainerMenu> BEACON = register("beacon");
    public static final MenuType<AbstractContainerMenu> BLAST_FURNACE = register("blast_furnace");
    public static final MenuType<AbstractContainerMenu> BREWING_STAND = register("brewing_stand");
    public static final MenuType<AbstractContainerMenu> CRAFTING = register("crafting");
    public static final MenuType<AbstractContainerMenu> ENCHANTMENT = register("enchantment");
    public static final MenuType<AbstractContainerMenu> FURNACE = register("furnace");
    public static final MenuType<AbstractContainerMenu> GRINDSTONE = register("grindstone");
    public static final MenuType<AbstractContainerMenu> HOPPER = register("hopper");
    public static final MenuType<AbstractContainerMenu> LECTERN = register("lectern");
    public static final MenuType<AbstractContainerMenu> LOOM = register("loom");
    public static final MenuType<AbstractContainerMenu> MERCHANT = register("merchant");
    public static final MenuType<AbstractContainerMenu> SHULKER_BOX = register("shulker_box");
    public static final MenuType<AbstractContainerMenu> SMITHING = register("smithing");
    public static final MenuType<AbstractContainerMenu> SMOKER = register("smoker");
    public static final MenuType<AbstractContainerMenu> CARTOGRAPHY_TABLE = register("cartography_table");
    public static final MenuType<AbstractContainerMenu> STONECUTTER = register("stonecutter");

    private MenuType() {
    }

    /**
     * Registers a bare type with no menu constructor or required feature flags, unlike Minecraft's
     * types, which carry both.
     */
    private static MenuType<AbstractContainerMenu> register(String name) {
        return Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(name), new MenuType<>());
    }
}
