// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
    Y_ROT, X_ROT;

    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
