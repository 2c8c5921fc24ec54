// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** The items the mod names, plus those its data files list (a few blocks, stick, diamond, emerald, wheat, water bucket). */
public final class Items {
    public static final Item AIR = register("air", air(new Item()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT));
    public static final Item COARSE_DIRT = register("coarse_dirt", new BlockItem(Blocks.COARSE_DIRT));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS));
    public static final Item BEDROCK = register("bedrock", new BlockItem(Blocks.BEDROCK));
    public static final Item GLASS = register("glass", new BlockItem(Blocks.GLASS));
    public static final Item STICK = register("stick", new Item());
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item EMERALD = register("emerald", new Item());
    public static final Item WHEAT = register("wheat", new Item());
    public static final Item WATER_BUCKET = register("water_bucket", stack(new BucketItem(), 1));
    public static final Item BARRIER = register("barrier", new BlockItem(Blocks.BARRIER));
    public static final Item LIGHT = register("light", new BlockItem(Blocks.LIGHT));
    /**
     * Crafting table and poppy are plain items here, not block items, so BY_BLOCK maps no block to
     * them, unlike in Minecraft.
     */
    public static final Item CRAFTING_TABLE = register("crafting_table", new Item());
    public static final Item POPPY = register("poppy", new Item());
    public static final Item SADDLE = register("saddle", stack(new Item(), 1));
    public static final Item SHIELD = register("shield", damage(new Item(), 336));
    public static final Item LEATHER_HELMET = register("leather_helmet", damage(new Item(), 55));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", damage(new Item(), 80));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", damage(new Item(), 75));
    public static final Item LEATHER_BOOTS = register("leather_boots", damage(new Item(), 65));
    public static final Item ARROW = register("arrow", new Item());
    public static final Item TIPPED_ARROW = register("tipped_arrow", new Item());
    public static final Item BRICK = register("brick", new Item());
    public static final Item PAPER = register("paper", new Item());
    public static final Item BUCKET = register("bucket", stack(new BucketItem(), 16));
    public static final Item COMPASS = register("compass", new Item());
    public static final Item FILLED_MAP = register("filled_map", new Item());
    public static final Item EGG = register("egg", stack(new EggItem(), 16));
    public static final Item BLUE_EGG = register("blue_egg", stack(new EggItem(), 16));
    public static final Item BROWN_EGG = register("brown_egg", stack(new EggItem(), 16));
    public static final Item ENDER_EYE = register("ender_eye", new Item());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new FireworkRocketItem());
    public static final Item SPLASH_POTION = register("splash_potion", stack(new ThrowablePotionItem(), 1));
    public static final Item LINGERING_POTION = register("lingering_potion", stack(new ThrowablePotionItem(), 1));
    public static final Item WRITABLE_BOOK = register("writable_book", stack(new WritableBookItem(), 1));

    private Items() {
    }

    private static Item register(String name, Item item) {
        item.name = "minecraft:" + name;
        item.holder = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
        return item;
    }

    private static Item air(Item item) {
        Item.BY_BLOCK.put(Blocks.AIR, item);
        return item;
    }

    private static Item stack(Item item, int max) {
        item.maxStackSize = max;
        return item;
    }

    private static Item damage(Item item, int maxDamage) {
        item.maxStackSize = 1;
        item.maxDamage = maxDamage;
        return item;
    }
}
