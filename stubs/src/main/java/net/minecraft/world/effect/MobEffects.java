// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", 0x33EBFF);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", 0x8BAFE0);
    public static final Holder<MobEffect> HASTE = register("haste", 0xD9C043);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", 0x4A4217);
    public static final Holder<MobEffect> STRENGTH = register("strength", 0xFFC700);
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", 0xF82423);
    public static final Holder<MobEffect> INSTANT_DAMAGE = register("instant_damage", 0xA9656A);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", 0xFDFF84);
    public static final Holder<MobEffect> NAUSEA = register("nausea", 0x551D4A);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", 0xCD5CAB);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", 0x9146F0);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", 0xFF9900);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", 0x98DAC0);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", 0xF6F6F6);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", 0x1F1F23);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", 0xC2FF66);
    public static final Holder<MobEffect> HUNGER = register("hunger", 0x587653);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", 0x484D48);
    public static final Holder<MobEffect> POISON = register("poison", 0x87A363);
    public static final Holder<MobEffect> WITHER = register("wither", 0x736156);
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", 0xF87D23);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", 0x2552A5);
    public static final Holder<MobEffect> SATURATION = register("saturation", 0xF82423);
    public static final Holder<MobEffect> LEVITATION = register("levitation", 0xCEFFFF);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", 0xF3CFB9);
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", 0x1DC2D1);
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", 0x0B6138);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", 0x44FF44);
    public static final Holder<MobEffect> DARKNESS = register("darkness", 0x292721);
    public static final Holder<MobEffect> TRIAL_OMEN = register("trial_omen", 0x16A6A6);
    public static final Holder<MobEffect> RAID_OMEN = register("raid_omen", 0xDE4058);
    public static final Holder<MobEffect> WIND_CHARGED = register("wind_charged", 0xBDC9FF);
    public static final Holder<MobEffect> WEAVING = register("weaving", 0x78695A);
    public static final Holder<MobEffect> OOZING = register("oozing", 0x99FFA3);
    public static final Holder<MobEffect> INFESTED = register("infested", 0x8C9B8C);
    public static final Holder<MobEffect> BREATH_OF_THE_NAUTILUS = register("breath_of_the_nautilus", 0x00FFEE);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, int color) {
        return BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(name),
                new MobEffect("minecraft:" + name, color));
    }
}
