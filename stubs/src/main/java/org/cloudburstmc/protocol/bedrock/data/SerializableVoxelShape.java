// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import java.util.*;

public class SerializableVoxelShape {
    private final SerializableCells cells;
    private final List<Float> xCoordinates;
    private final List<Float> yCoordinates;
    private final List<Float> zCoordinates;

    public SerializableVoxelShape(SerializableCells cells, List<Float> xCoordinates, List<Float> yCoordinates, List<Float> zCoordinates) {
        this.cells = cells;
        this.xCoordinates = xCoordinates;
        this.yCoordinates = yCoordinates;
        this.zCoordinates = zCoordinates;
    }

    public SerializableCells getCells() {
        return cells;
    }

    public List<Float> getXCoordinates() {
        return xCoordinates;
    }

    public List<Float> getYCoordinates() {
        return yCoordinates;
    }

    public List<Float> getZCoordinates() {
        return zCoordinates;
    }

    public static final class SerializableCells {
        private final int xSize;
        private final int ySize;
        private final int zSize;
        private final List<Short> storage;

        public SerializableCells(int xSize, int ySize, int zSize, List<Short> storage) {
            this.xSize = xSize;
            this.ySize = ySize;
            this.zSize = zSize;
            this.storage = storage;
        }

        public int getXSize() {
            return xSize;
        }

        public int getYSize() {
            return ySize;
        }

        public int getZSize() {
            return zSize;
        }

        public List<Short> getStorage() {
            return storage;
        }
    }
}
