// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected VoxelShape() {
    }

    /** The boxes this shape is made of, in block-local coordinates. */
    public abstract List<AABB> toAabbs();

    public boolean isEmpty() {
        return toAabbs().isEmpty();
    }

    /** The highest coordinate on the axis (X, Y, Z by ordinal), or -infinity when empty. */
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : toAabbs()) max = Math.max(max, switch (axis.ordinal()) {
            case 0 -> b.maxX;
            case 1 -> b.maxY;
            default -> b.maxZ;
        });
        return max;
    }

    public AABB bounds() {
        List<AABB> boxes = toAabbs();
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.getFirst();
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }
}
