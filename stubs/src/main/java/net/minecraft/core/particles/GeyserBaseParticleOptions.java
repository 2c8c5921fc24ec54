// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

public record GeyserBaseParticleOptions(ParticleType<GeyserBaseParticleOptions> type, int strength, float scale)
        implements ParticleOptions {
    @Override
    public ParticleType<GeyserBaseParticleOptions> getType() {
        return type;
    }
}
