// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Boxes(List.of());
    private static final VoxelShape BLOCK = new Boxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Always gives one box here; Minecraft's create can return block() itself or a grid-backed
        // shape.
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new Boxes(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** Whether the two shapes are made of the same boxes. */
    public static boolean equal(VoxelShape a, VoxelShape b) {
        return new java.util.HashSet<>(a.toAabbs()).equals(new java.util.HashSet<>(b.toAabbs()));
    }

    private static final class Boxes extends VoxelShape {
        private final List<AABB> boxes;

        Boxes(List<AABB> boxes) {
            this.boxes = boxes;
        }

        @Override
        public List<AABB> toAabbs() {
            return boxes;
        }
    }
}
