// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++)
            for (int y = 0; y < ySize; y++)
                for (int z = 0; z < zSize; z++)
                    if (isFull(x, y, z)) return false;
        return true;
    }

    /** Index of the first plane with a full cell on the axis (X, Y, Z by ordinal). */
    public int firstFull(Direction.Axis axis) {
        // Scans every cell for each plane, while Minecraft reads stored bounds; the results match,
        // including size when the shape is empty.
        int a = axis.ordinal(), size = a == 0 ? xSize : a == 1 ? ySize : zSize;
        for (int i = 0; i < size; i++) if (fullOnPlane(a, i)) return i;
        return size;
    }

    /** One past the index of the last plane with a full cell on the axis. */
    public int lastFull(Direction.Axis axis) {
        int a = axis.ordinal(), size = a == 0 ? xSize : a == 1 ? ySize : zSize;
        for (int i = size - 1; i >= 0; i--) if (fullOnPlane(a, i)) return i + 1;
        return 0;
    }

    private boolean fullOnPlane(int axis, int i) {
        for (int x = 0; x < xSize; x++)
            for (int y = 0; y < ySize; y++)
                for (int z = 0; z < zSize; z++)
                    if ((axis == 0 ? x : axis == 1 ? y : z) == i && isFull(x, y, z)) return true;
        return false;
    }
}
