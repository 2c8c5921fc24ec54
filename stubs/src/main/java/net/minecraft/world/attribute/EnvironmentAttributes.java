// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.attribute;

import java.util.List;
import org.joml.Vector3f;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Vector3f> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color");
    public static final EnvironmentAttribute<Vector3f> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color");
    public static final EnvironmentAttribute<Vector3f> WATER_FOG_COLOR =
            new EnvironmentAttribute<>("visual/water_fog_color");
    public static final EnvironmentAttribute<List<AmbientParticle>> AMBIENT_PARTICLES =
            new EnvironmentAttribute<>("visual/ambient_particles");

    private EnvironmentAttributes() {
    }
}
