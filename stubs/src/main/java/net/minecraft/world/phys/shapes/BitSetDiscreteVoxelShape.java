// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    public void fill(int x, int y, int z) {
        // Only sets the bit; Minecraft's fill also widens stored per-axis bounds.
        storage.set(index(x, y, z));
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(index(x, y, z));
    }

    @Override
    public boolean isEmpty() {
        return storage.isEmpty();
    }
}
