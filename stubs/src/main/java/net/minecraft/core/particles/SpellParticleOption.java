// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

public record SpellParticleOption(
        ParticleType<SpellParticleOption> type, int color, float power) implements ParticleOptions {
    public static SpellParticleOption create(ParticleType<SpellParticleOption> type, int color, float power) {
        return new SpellParticleOption(type, color, power);
    }

    @Override
    public ParticleType<SpellParticleOption> getType() {
        return type;
    }

    public float getPower() {
        return power;
    }
}
