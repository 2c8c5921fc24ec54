// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

public record GeyserParticleOptions(ParticleType<GeyserParticleOptions> type, int strength) implements ParticleOptions {
    @Override
    public ParticleType<GeyserParticleOptions> getType() {
        return type;
    }
}
