// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.world.level.gameevent.PositionSource;

public record VibrationParticleOption(PositionSource destination, int arrivalInTicks) implements ParticleOptions {
    @Override
    public ParticleType<VibrationParticleOption> getType() {
        return ParticleTypes.VIBRATION;
    }
}
