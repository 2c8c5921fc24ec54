// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> HASTE = register("haste", 0xD9C043);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", 0x4A4217);
    public static final Holder<MobEffect> NAUSEA = register("nausea", 0x551D4A);
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", 0x1DC2D1);
    public static final Holder<MobEffect> DARKNESS = register("darkness", 0x292721);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, int color) {
        return BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(name),
                new MobEffect("minecraft:" + name, color));
    }
}
