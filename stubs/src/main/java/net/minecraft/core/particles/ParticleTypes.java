// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager", new SimpleParticleType(false));
    public static final SimpleParticleType ASH = register("ash", new SimpleParticleType(false));
    public static final SimpleParticleType BUBBLE = register("bubble", new SimpleParticleType(false));
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType DUST_PLUME = register("dust_plume", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(false));
    /**
     * Built with overrideLimiter false here, as every type in this stub is; Minecraft registers
     * explosion_emitter with true.
     */
    public static final SimpleParticleType EXPLOSION_EMITTER =
            register("explosion_emitter", new SimpleParticleType(false));
    public static final SimpleParticleType FISHING = register("fishing", new SimpleParticleType(false));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType GUST_EMITTER_LARGE =
            register("gust_emitter_large", new SimpleParticleType(false));
    public static final SimpleParticleType GUST_EMITTER_SMALL =
            register("gust_emitter_small", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType ITEM_SNOWBALL = register("item_snowball", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType(false));
    public static final SimpleParticleType MYCELIUM = register("mycelium", new SimpleParticleType(false));
    public static final SimpleParticleType NOTE = register("note", new SimpleParticleType(false));
    public static final SimpleParticleType ORANGE_POPLAR_LEAVES =
            register("orange_poplar_leaves", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType PORTAL = register("portal", new SimpleParticleType(false));
    public static final SimpleParticleType RED_POPLAR_LEAVES =
            register("red_poplar_leaves", new SimpleParticleType(false));
    public static final SimpleParticleType SCULK_CHARGE_POP =
            register("sculk_charge_pop", new SimpleParticleType(false));
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SNEEZE = register("sneeze", new SimpleParticleType(false));
    public static final SimpleParticleType SONIC_BOOM = register("sonic_boom", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final SimpleParticleType SQUID_INK = register("squid_ink", new SimpleParticleType(false));
    public static final SimpleParticleType WARPED_SPORE = register("warped_spore", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_ASH = register("white_ash", new SimpleParticleType(false));
    public static final SimpleParticleType YELLOW_POPLAR_LEAVES =
            register("yellow_poplar_leaves", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> BLOCK_MARKER =
            register("block_marker", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> FALLING_DUST =
            register("falling_dust", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> DUST_PILLAR =
            register("dust_pillar", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> BLOCK_CRUMBLE =
            register("block_crumble", new ParticleType<>(false));
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT =
            register("entity_effect", new ParticleType<>(false));
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES =
            register("tinted_leaves", new ParticleType<>(false));
    public static final ParticleType<ColorParticleOption> FLASH = register("flash", new ParticleType<>(false));
    public static final ParticleType<SpellParticleOption> EFFECT = register("effect", new ParticleType<>(false));
    public static final ParticleType<SpellParticleOption> INSTANT_EFFECT =
            register("instant_effect", new ParticleType<>(false));
    public static final ParticleType<PowerParticleOption> DRAGON_BREATH =
            register("dragon_breath", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION =
            register("dust_color_transition", new ParticleType<>(false));
    public static final ParticleType<ShriekParticleOption> SHRIEK = register("shriek", new ParticleType<>(false));
    public static final ParticleType<SculkChargeParticleOptions> SCULK_CHARGE =
            register("sculk_charge", new ParticleType<>(false));
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<>(false));
    public static final ParticleType<TrailParticleOption> TRAIL = register("trail", new ParticleType<>(false));
    public static final ParticleType<VibrationParticleOption> VIBRATION =
            register("vibration", new ParticleType<>(false));
    public static final ParticleType<GeyserParticleOptions> GEYSER = register("geyser", new ParticleType<>(false));
    public static final ParticleType<GeyserParticleOptions> GEYSER_PLUME =
            register("geyser_plume", new ParticleType<>(false));
    public static final ParticleType<GeyserBaseParticleOptions> GEYSER_BASE =
            register("geyser_base", new ParticleType<>(false));
    public static final ParticleType<GeyserBaseParticleOptions> GEYSER_POOF =
            register("geyser_poof", new ParticleType<>(false));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        BuiltInRegistries.PARTICLE_TYPE.register(Identifier.withDefaultNamespace(name), type);
        return type;
    }
}
