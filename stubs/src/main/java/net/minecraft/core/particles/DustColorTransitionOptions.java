// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core.particles;

public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {
    public static final DustColorTransitionOptions SCULK_TO_REDSTONE =
            new DustColorTransitionOptions(0x3790FF, 0xFF0000, 1.0F);

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }

    /**
     * Returns the scale as given; Minecraft clamps it to 0.01–4 when the options are built.
     */
    public float getScale() {
        return scale;
    }
}
