// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.Direction;

public final class MultifaceBlock {
    private MultifaceBlock() {
    }

    /** The faces whose bit (by Direction ordinal) is set. */
    public static Set<Direction> unpack(byte packed) {
        Set<Direction> out = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) if ((packed & (1 << d.ordinal())) != 0) out.add(d);
        return out;
    }
}
