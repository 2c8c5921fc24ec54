// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    private final List<AABB> boxes = new ArrayList<>();

    ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        // Gives one unmerged box per full cell; Minecraft's toAabbs joins adjacent full cells into
        // larger boxes.
        for (int x = 0; x < shape.xSize; x++)
            for (int y = 0; y < shape.ySize; y++)
                for (int z = 0; z < shape.zSize; z++)
                    if (shape.isFull(x, y, z))
                        boxes.add(new AABB(xs.getDouble(x), ys.getDouble(y), zs.getDouble(z),
                                xs.getDouble(x + 1), ys.getDouble(y + 1), zs.getDouble(z + 1)));
    }

    @Override
    public List<AABB> toAabbs() {
        return boxes;
    }
}
