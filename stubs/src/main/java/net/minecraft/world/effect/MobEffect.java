// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public class MobEffect {
    private final String name;
    private final int color;

    public MobEffect(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** The effect particle: its color, fully opaque. */
    public ParticleOptions createParticleOptions(MobEffectInstance instance) {
        // The instance is ignored, so ambient effects get opaque particles too, unlike Minecraft,
        // which fades them.
        return ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | color);
    }

    @Override
    public String toString() {
        return name;
    }
}
