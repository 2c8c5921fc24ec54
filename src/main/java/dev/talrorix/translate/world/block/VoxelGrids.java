/*
 * Builds Minecraft voxel shapes whose cells sit between arbitrary, unevenly spaced plane
 * coordinates. `union` collects both faces of each usable box as per-axis planes, sorts and
 * de-duplicates them, and checks the cell count and the caller's budget before filling a bit grid.
 * It then hands the grid to `shape`. `shape` calls ArrayVoxelShape's non-public constructor
 * through a method handle resolved once at class load. When that handle is null or the call
 * throws, `shape` returns the bounding box of the filled cells instead. `planes` checks a
 * coordinate list for callers that bring their own planes.
 */
package dev.talrorix.translate.world.block;

import dev.talrorix.Talrorix;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Builds Java voxel shapes from cell grids with arbitrary plane coordinates. */
public final class VoxelGrids {
    /** Largest number of cells a single grid may have. */
    public static final int MAX_CELLS = 1 << 17;
    /**
     * Resolved during class initialisation; a null handle sends every `shape` call down the
     * bounding-box path.
     */
    private static final MethodHandle ARRAY_SHAPE = arrayShapeConstructor();

    private VoxelGrids() {
    }

    /**
     * Looks up the constructor taking a cell grid plus one coordinate list per axis and opens it
     * for access. Any reflective or runtime failure here is logged at warn level and yields null.
     */
    private static MethodHandle arrayShapeConstructor() {
        try {
            Constructor<ArrayVoxelShape> constructor = ArrayVoxelShape.class.getDeclaredConstructor(
                    DiscreteVoxelShape.class, DoubleList.class, DoubleList.class, DoubleList.class);
            constructor.setAccessible(true);
            return MethodHandles.lookup().unreflectConstructor(constructor);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Without the constructor, shapes degrade to the bounding box of their filled cells.
            Talrorix.LOG.warn("Cannot build voxel shapes from cell grids; custom collision shapes fall back to their bounds",
                    exception);
            return null;
        }
    }

    /** The grid as a shape on the given planes, or its bounding box if the exact shape cannot be built. */
    static VoxelShape shape(BitSetDiscreteVoxelShape grid, double[] xs, double[] ys, double[] zs) {
        // An empty grid has no filled cell to bound, so the fallback below could not index the
        // planes.
        if (grid.isEmpty()) {
            return Shapes.empty();
        }
        if (ARRAY_SHAPE != null) {
            try {
                // The wrapped lists share the given arrays. Each array must hold one more plane
                // than the grid has cells on that axis.
                return (VoxelShape) ARRAY_SHAPE.invoke(grid,
                        DoubleArrayList.wrap(xs), DoubleArrayList.wrap(ys), DoubleArrayList.wrap(zs));
            } catch (Throwable throwable) {
                Talrorix.LOG.debug("Voxel grid shape failed", throwable);
            }
        }
        // The first full index is the lower plane of the first filled cell, and the last full
        // index is the upper plane of the last one. Example: planes [0, .25, .5, 1] with only cell
        // 1 filled on X gives x from .25 to .5.
        return Shapes.create(
                xs[grid.firstFull(Direction.Axis.X)], ys[grid.firstFull(Direction.Axis.Y)],
                zs[grid.firstFull(Direction.Axis.Z)], xs[grid.lastFull(Direction.Axis.X)],
                ys[grid.lastFull(Direction.Axis.Y)], zs[grid.lastFull(Direction.Axis.Z)]);
    }

    /** Coordinate planes must be finite and strictly increasing; otherwise the result is null. */
    static double[] planes(List<Float> coordinates) {
        // An empty list yields an empty array, and a single value yields a one-plane array.
        double[] out = new double[coordinates.size()];
        for (int i = 0; i < out.length; i++) {
            Float value = coordinates.get(i);
            if (value == null || !Float.isFinite(value)) {
                return null;
            }
            out[i] = value;
            // Equal neighbours are rejected because they would form a zero-width cell; [0, 0.5,
            // 0.5] returns null here at i = 2.
            if (i > 0 && !(out[i] > out[i - 1])) {
                return null;
            }
        }
        return out;
    }

    /** The union of `[minX, minY, minZ, maxX, maxY, maxZ]` boxes on their shared planes.
     * Null when they would exceed either the per-grid cell limit or the caller's remaining budget.
     * Degenerate and non-finite boxes are ignored. */
    public static VoxelShape union(List<double[]> boxes, long[] budget) {
        // Collects both faces of each usable box per axis; duplicates are removed by `distinct`.
        DoubleArrayList x = new DoubleArrayList();
        DoubleArrayList y = new DoubleArrayList();
        DoubleArrayList z = new DoubleArrayList();
        int usable = 0;
        for (double[] box : boxes) {
            if (!usable(box)) {
                continue;
            }
            usable++;
            x.add(box[0]);
            x.add(box[3]);
            y.add(box[1]);
            y.add(box[4]);
            z.add(box[2]);
            z.add(box[5]);
        }
        // No usable boxes, including an empty list, gives an empty shape without spending any
        // budget.
        if (usable == 0) {
            return Shapes.empty();
        }
        double[] xs = distinct(x);
        double[] ys = distinct(y);
        double[] zs = distinct(z);
        // Cells per axis are planes minus one, multiplied in long arithmetic. Example: boxes
        // [0,0,0,1,1,1] and [0.5,0,0,1,0.5,1] give planes {0,0.5,1}, {0,0.5,1} and {0,1}, so 2*2*1
        // = 4 cells.
        long cells = (long) (xs.length - 1) * (ys.length - 1) * (zs.length - 1);
        if (cells > MAX_CELLS) {
            return null;
        }
        // Measure the total fill cost first, so an over-budget union allocates no grid.
        List<int[]> ranges = new ArrayList<>(usable);
        // Overlapping boxes each count their own cells, so `fills` can exceed `cells`; in the
        // example above it is 4 + 1 = 5.
        long fills = 0;
        for (double[] box : boxes) {
            if (!usable(box)) {
                continue;
            }
            // Each box face was added to the plane arrays, so every search finds an exact index. A
            // usable box has a positive width, so each end index lies above its start.
            int[] range = {Arrays.binarySearch(xs, box[0]), Arrays.binarySearch(xs, box[3]),
                    Arrays.binarySearch(ys, box[1]), Arrays.binarySearch(ys, box[4]),
                    Arrays.binarySearch(zs, box[2]), Arrays.binarySearch(zs, box[5])};
            fills += (long) (range[1] - range[0]) * (range[3] - range[2]) * (range[5] - range[4]);
            ranges.add(range);
        }
        // The budget is a one-element array so that deductions persist across calls. An
        // over-budget union leaves it untouched and returns null.
        if (fills > budget[0]) {
            return null;
        }
        budget[0] -= fills;
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (int[] range : ranges) {
            int x0 = range[0], x1 = range[1], y0 = range[2], y1 = range[3], z0 = range[4], z1 = range[5];
            // Ranges are half-open: cell i spans planes xs[i] to xs[i+1].
            for (int i = x0; i < x1; i++) {
                for (int j = y0; j < y1; j++) {
                    for (int k = z0; k < z1; k++) {
                        grid.fill(i, j, k);
                    }
                }
            }
        }
        return shape(grid, xs, ys, zs);
    }

    /**
     * Expects six values. Rejects NaN or infinite values, and boxes narrower than 1.0E-7 on any
     * axis; inverted boxes fall into the second group.
     */
    private static boolean usable(double[] box) {
        for (double value : box) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return box[3] - box[0] >= 1.0E-7 && box[4] - box[1] >= 1.0E-7 && box[5] - box[2] >= 1.0E-7;
    }

    /**
     * Sorts a copy, then compacts it in place, keeping the first of each run of equal values.
     * Example: [1, 0, 1, 0.5] becomes [0, 0.5, 1].
     */
    private static double[] distinct(DoubleArrayList values) {
        double[] sorted = values.toDoubleArray();
        Arrays.sort(sorted);
        int n = 0;
        for (double value : sorted) {
            if (n == 0 || value != sorted[n - 1]) {
                sorted[n++] = value;
            }
        }
        return Arrays.copyOf(sorted, n);
    }
}
