package dev.talrorix.translate.world.block;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.cloudburstmc.protocol.bedrock.data.SerializableVoxelShape;
import org.cloudburstmc.protocol.bedrock.packet.VoxelShapesPacket;

/**
 * The server's voxel-shape table as Java {@link VoxelShape}s: each shape decoded once and
 * shared by every block referencing it. Handles index into the `shapes` list; names that point
 * outside it are dropped.
 */
public final class VoxelShapeTable {
    public static final VoxelShapeTable EMPTY = new VoxelShapeTable(List.of(), Map.of(), 0);
    /** Cell budget shared by all shapes of one packet. */
    static final long MAX_PACKET_CELLS = 1L << 24;
    /**
     * Only the first oversized shape in the process is logged as a warning; later ones only bump
     * the counter.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private final List<VoxelShape> byHandle;
    private final Map<String, VoxelShape> byName;
    private final int customCount;

    private VoxelShapeTable(List<VoxelShape> byHandle, Map<String, VoxelShape> byName, int customCount) {
        this.byHandle = byHandle;
        this.byName = byName;
        this.customCount = customCount;
    }

    /**
     * Every shape gets a slot even when it decodes as empty, so handles keep the packet's order.
     */
    public static VoxelShapeTable decode(VoxelShapesPacket packet) {
        var byHandle = new ArrayList<VoxelShape>();
        // One budget is shared by all shapes in the packet; each decoded grid subtracts its cell
        // count.
        long[] budget = {MAX_PACKET_CELLS};
        if (packet.getShapes() != null) {
            for (SerializableVoxelShape shape : packet.getShapes()) {
                byHandle.add(decode(shape, budget));
            }
        }
        var byName = new HashMap<String, VoxelShape>();
        if (packet.getNameMap() != null) {
            for (Map.Entry<String, Integer> entry : packet.getNameMap().entrySet()) {
                // A null index becomes -1 and the name is dropped.
                int index = entry.getValue() == null ? -1 : entry.getValue();
                if (entry.getKey() != null && index >= 0 && index < byHandle.size()) {
                    // Names differing only in case collapse to one key, and whichever entry is
                    // iterated last wins.
                    byName.put(entry.getKey().toLowerCase(Locale.ROOT), byHandle.get(index));
                }
            }
        }
        return new VoxelShapeTable(List.copyOf(byHandle), Map.copyOf(byName), packet.getCustomShapeCount());
    }

    static VoxelShape decode(SerializableVoxelShape shape) {
        // A shape decoded on its own gets a full fresh budget.
        return decode(shape, new long[]{MAX_PACKET_CELLS});
    }

    private static VoxelShape decode(SerializableVoxelShape shape, long[] budget) {
        // A missing cell table or coordinate list makes the whole shape empty.
        var cells = shape.getCells();
        if (cells == null || shape.getXCoordinates() == null || shape.getYCoordinates() == null
                || shape.getZCoordinates() == null) {
            return Shapes.empty();
        }
        int xs = cells.getXSize();
        int ys = cells.getYSize();
        int zs = cells.getZSize();
        if (xs <= 0 || ys <= 0 || zs <= 0) {
            return Shapes.empty();
        }
        long count = (long) xs * ys * zs;
        // A shape is bounded both per grid and across one packet; exceeding either makes it empty.
        if (count > VoxelGrids.MAX_CELLS || count > budget[0]) {
            DebugStats.inc("world.voxelShapesOversized");
            if (REPORTED.compareAndSet(false, true)) {
                Talrorix.LOG.warn("The server sent a voxel shape of {}x{}x{} cells, over Talrorix's limit; it collides as empty",
                        xs, ys, zs);
            }
            return Shapes.empty();
        }
        // Charged before the coordinates are checked, so a malformed shape still uses up budget.
        budget[0] -= count;
        double[] x = VoxelGrids.planes(shape.getXCoordinates());
        double[] y = VoxelGrids.planes(shape.getYCoordinates());
        double[] z = VoxelGrids.planes(shape.getZCoordinates());
        // Each axis needs exactly one more plane than it has cells.
        if (x == null || y == null || z == null
                || x.length != xs + 1 || y.length != ys + 1 || z.length != zs + 1) {
            Talrorix.LOG.debug("Malformed voxel shape: {}x{}x{} cells with {}/{}/{} coordinates",
                    xs, ys, zs, shape.getXCoordinates().size(), shape.getYCoordinates().size(),
                    shape.getZCoordinates().size());
            return Shapes.empty();
        }
        var storage = cells.getStorage() == null ? List.<Short>of() : cells.getStorage();
        var grid = new BitSetDiscreteVoxelShape(xs, ys, zs);
        // The low byte of each entry holds eight cells, least significant bit first; z varies fastest.
        int bytes = (int) Math.min(storage.size(), (count + 7) >> 3);
        for (int index = 0; index < bytes; index++) {
            Short value = storage.get(index);
            // Null entries read as no cells; bits above the low byte are ignored.
            int bits = value == null ? 0 : value & 0xFF;
            while (bits != 0) {
                int bit = Integer.numberOfTrailingZeros(bits);
                // Clears the lowest set bit, so the loop visits only filled cells.
                bits &= bits - 1;
                long cell = ((long) index << 3) + bit;
                // Bits are visited in ascending order, so every later bit in the last byte is past
                // the grid too.
                if (cell >= count) {
                    break;
                }
                // Inverts cell = (i * ys + j) * zs + k; with ys 2 and zs 3, cell 7 is i 1, j 0, k
                // 1.
                int k = (int) (cell % zs);
                int j = (int) ((cell / zs) % ys);
                int i = (int) (cell / ((long) zs * ys));
                grid.fill(i, j, k);
            }
        }
        return VoxelGrids.shape(grid, x, y, z);
    }

    /** The shape registered under a name, matched case-insensitively, or null. */
    public VoxelShape get(String name) {
        // Lowercased to match the keys stored by decode.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public VoxelShape byHandle(int handle) {
        // Out-of-range handles give null rather than an empty shape.
        return handle < 0 || handle >= byHandle.size() ? null : byHandle.get(handle);
    }

    public int size() {
        return byHandle.size();
    }

    /** Number of names that resolve to a shape. */
    public int names() {
        return byName.size();
    }

    public int customCount() {
        return customCount;
    }
}
