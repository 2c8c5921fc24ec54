// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
    public static final Holder<Potion> AWKWARD = register("awkward");
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<Potion> HARMING = register("harming");
    public static final Holder<Potion> HEALING = register("healing");
    public static final Holder<Potion> INFESTED = register("infested");
    public static final Holder<Potion> INVISIBILITY = register("invisibility");
    public static final Holder<Potion> LEAPING = register("leaping");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
    public static final Holder<Potion> LONG_INVISIBILITY = register("long_invisibility");
    public static final Holder<Potion> LONG_LEAPING = register("long_leaping");
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision");
    public static final Holder<Potion> LONG_POISON = register("long_poison");
    public static final Holder<Potion> LONG_REGENERATION = register("long_regeneration");
    public static final Holder<Potion> LONG_SLOWNESS = register("long_slowness");
    public static final Holder<Potion> LONG_SLOW_FALLING = register("long_slow_falling");
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength");
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness");
    public static final Holder<Potion> LONG_TURTLE_MASTER = register("long_turtle_master");
    public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing");
    public static final Holder<Potion> LONG_WEAKNESS = register("long_weakness");
    public static final Holder<Potion> MUNDANE = register("mundane");
    public static final Holder<Potion> NIGHT_VISION = register("night_vision");
    public static final Holder<Potion> OOZING = register("oozing");
    public static final Holder<Potion> POISON = register("poison");
    public static final Holder<Potion> REGENERATION = register("regeneration");
    public static final Holder<Potion> SLOWNESS = register("slowness");
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling");
    public static final Holder<Potion> STRENGTH = register("strength");
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming");
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing");
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping");
    public static final Holder<Potion> STRONG_POISON = register("strong_poison");
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration");
    public static final Holder<Potion> STRONG_SLOWNESS = register("strong_slowness");
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength");
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness");
    public static final Holder<Potion> STRONG_TURTLE_MASTER = register("strong_turtle_master");
    public static final Holder<Potion> SWIFTNESS = register("swiftness");
    public static final Holder<Potion> THICK = register("thick");
    public static final Holder<Potion> TURTLE_MASTER = register("turtle_master");
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing");
    public static final Holder<Potion> WEAKNESS = register("weakness");
    public static final Holder<Potion> WEAVING = register("weaving");
    public static final Holder<Potion> WIND_CHARGED = register("wind_charged");

    private Potions() {
    }

    /**
     * Registers each potion with its name only and no effects, whereas Minecraft's Potions
     * registers each with its effect instances and durations. The stored name here always equals
     * the registry path, so long and strong variants keep their prefix, while in Minecraft they
     * share the base potion's name, such as fire_resistance for LONG_FIRE_RESISTANCE.
     */
    private static Holder<Potion> register(String name) {
        return BuiltInRegistries.POTION.register(Identifier.withDefaultNamespace(name), new Potion(name));
    }
}
