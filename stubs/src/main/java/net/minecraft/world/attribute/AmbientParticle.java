// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.attribute;

import net.minecraft.core.particles.ParticleOptions;

public record AmbientParticle(ParticleOptions particle, float probability) {
}
