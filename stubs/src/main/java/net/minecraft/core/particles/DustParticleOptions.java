// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(0xFF0000, 1.0F);

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }

    /**
     * Returns the scale as given; Minecraft clamps it to 0.01–4 when the options are built.
     */
    public float getScale() {
        return scale;
    }
}
