// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = type("custom_data");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = type("enchantment_glint_override");
    /**
     * BLOCKS_ATTACKS, CONSUMABLE, EQUIPPABLE and WEAPON are typed Object here, where Minecraft
     * types each with its own component class, so values read through them need a cast.
     */
    public static final DataComponentType<Object> BLOCKS_ATTACKS = type("blocks_attacks");
    public static final DataComponentType<Object> CONSUMABLE = type("consumable");
    public static final DataComponentType<Identifier> ITEM_MODEL = type("item_model");
    public static final DataComponentType<Integer> MAX_DAMAGE = type("max_damage");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = type("max_stack_size");
    public static final DataComponentType<Component> ITEM_NAME = type("item_name");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = type("block_state");
    public static final DataComponentType<InstrumentComponent> INSTRUMENT = type("instrument");
    public static final DataComponentType<OminousBottleAmplifier> OMINOUS_BOTTLE_AMPLIFIER =
            type("ominous_bottle_amplifier");
    public static final DataComponentType<SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS =
            type("suspicious_stew_effects");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = type("potion_contents");
    public static final DataComponentType<Component> CUSTOM_NAME = type("custom_name");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = type("stored_enchantments");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type("enchantments");
    public static final DataComponentType<Integer> DAMAGE = type("damage");
    public static final DataComponentType<Integer> REPAIR_COST = type("repair_cost");
    public static final DataComponentType<Unit> UNBREAKABLE = type("unbreakable");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = type("dyed_color");
    public static final DataComponentType<ItemContainerContents> CONTAINER = type("container");
    public static final DataComponentType<Fireworks> FIREWORKS = type("fireworks");
    public static final DataComponentType<FireworkExplosion> FIREWORK_EXPLOSION = type("firework_explosion");
    public static final DataComponentType<MapId> MAP_ID = type("map_id");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = type("charged_projectiles");
    public static final DataComponentType<PotDecorations> POT_DECORATIONS = type("pot_decorations");
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = type("lodestone_tracker");
    public static final DataComponentType<ItemLore> LORE = type("lore");
    public static final DataComponentType<AdventureModePredicate> CAN_PLACE_ON = type("can_place_on");
    public static final DataComponentType<AdventureModePredicate> CAN_BREAK = type("can_break");
    public static final DataComponentType<ArmorTrim> TRIM = type("trim");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = type("banner_patterns");
    public static final DataComponentType<DyeColor> BASE_COLOR = type("base_color");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = type("written_book_content");
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = type("writable_book_content");
    public static final DataComponentType<UseEffects> USE_EFFECTS = type("use_effects");
    public static final DataComponentType<Holder<TrimMaterial>> PROVIDES_TRIM_MATERIAL = type("provides_trim_material");
    public static final DataComponentType<HolderSet<BannerPattern>> PROVIDES_BANNER_PATTERNS =
            type("provides_banner_patterns");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = type("bundle_contents");
    public static final DataComponentType<Object> EQUIPPABLE = type("equippable");
    public static final DataComponentType<Object> WEAPON = type("weapon");
    public static final DataComponentType<DyeColor> DYE = type("dye");

    private DataComponents() {
    }

    /**
     * Each type is only built here, not registered and without a codec; Minecraft registers each
     * component type, with its codecs, in a built-in registry.
     */
    private static <T> DataComponentType<T> type(String name) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name));
    }
}
