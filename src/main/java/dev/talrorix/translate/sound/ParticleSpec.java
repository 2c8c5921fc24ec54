package dev.talrorix.translate.sound;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

/**
 * A resolved particle: the particle type, its options (null when they must be supplied later),
 * and the offsets, speed and count sent with it.
 */
public record ParticleSpec(ParticleType<?> type, ParticleOptions options,
                           float dx, float dy, float dz, float speed, int count) {

    /**
     * Zero offsets, speed and count.
     */
    public static ParticleSpec single(ParticleOptions options) {
        return new ParticleSpec(options.getType(), options, 0, 0, 0, 0, 0);
    }

    public static ParticleSpec of(ParticleOptions options, float dx, float dy, float dz,
                                  float speed, int count) {
        return new ParticleSpec(options.getType(), options, dx, dy, dz, speed, count);
    }

    /** True when the options must be supplied before sending. */
    public boolean needsData() {
        return options == null;
    }

    public ParticleSpec withOptions(ParticleOptions options) {
        // The type is taken from the new options, so the options must not be null.
        return new ParticleSpec(options.getType(), options, dx, dy, dz, speed, count);
    }

    public ParticleSpec withCount(int count) {
        return new ParticleSpec(type, options, dx, dy, dz, speed, count);
    }

    public ClientboundLevelParticlesPacket packet(double x, double y, double z) {
        // Sends the stored options. A spec that needs data must use the overload with explicit
        // options.
        return packet(options, x, y, z, false);
    }

    public ClientboundLevelParticlesPacket packet(ParticleOptions options, double x, double y,
                                                  double z, boolean alwaysShow) {
        // The first false leaves the client particle limiter in place. With a count of 0, the
        // client spawns one particle and uses the offsets, scaled by speed, as its motion.
        return new ClientboundLevelParticlesPacket(options, false, alwaysShow, x, y, z,
                dx, dy, dz, speed, count);
    }
}
