/*
 * Immutable float box with the operations a swept move needs. stretch gives the region a move
 * passes through, offset shifts a box by a move, and calculateMaxDistance clips a move along one
 * axis against this box. Corners given as doubles are narrowed to float in of.
 */
package dev.talrorix.physics;

/** An axis-aligned float box; every method returns a new box. Axes: 0 = X, 1 = Y, 2 = Z. */
public final class Box {
    public final float minX;
    public final float minY;
    public final float minZ;
    public final float maxX;
    public final float maxY;
    public final float maxZ;

    public Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public static Box of(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new Box((float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ);
    }

    /**
     * A negative d shrinks the box, and nothing keeps min below max, so contracting by more than
     * half a side inverts that axis.
     */
    public Box expand(float d) {
        return new Box(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
    }

    public Box contract(float d) {
        return expand(-d);
    }

    /** Grows the box towards the movement, so it covers the whole path swept by it. */
    public Box stretch(Vec3f m) {
        return stretch(m.x, m.y, m.z);
    }

    public Box stretch(float dx, float dy, float dz) {
        // Example: a box from 0 to 1 on X stretched by dx = -2 spans -2 to 1; the side facing away
        // from the move never changes.
        return new Box(minX + Math.min(dx, 0.0F), minY + Math.min(dy, 0.0F), minZ + Math.min(dz, 0.0F),
                maxX + Math.max(dx, 0.0F), maxY + Math.max(dy, 0.0F), maxZ + Math.max(dz, 0.0F));
    }

    public Box offset(Vec3f m) {
        return offset(m.x, m.y, m.z);
    }

    public Box offset(float dx, float dy, float dz) {
        return new Box(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public boolean intersects(Box o) {
        // The comparisons are strict, so boxes that only share a face do not intersect.
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public Box union(Box o) {
        return new Box(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /**
     * How far {@code moving} may travel along {@code axis}, at most {@code max} (signed), before it
     * touches this box; {@code max} itself when the two do not overlap on the other axes or this
     * box is not ahead of the move.
     */
    public float calculateMaxDistance(int axis, Box moving, float max) {
        // a and b are the two other axes; for Y (1) they are Z (2) and X (0).
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        // Merely touching on another axis is not overlap; the moving box must pass strictly
        // through this box's cross-section to be stopped.
        if (moving.max(a) <= min(a) || moving.min(a) >= max(a) || moving.max(b) <= min(b) || moving.min(b) >= max(b)) {
            return max;
        }
        if (max > 0.0F && moving.max(axis) <= min(axis)) {
            // Example: moving max X 0.5 and this min X 1 with max 2 gives min(2, 0.5) = 0.5, so
            // the move stops flush against the face.
            return Math.min(max, min(axis) - moving.max(axis));
        }
        if (max < 0.0F && moving.min(axis) >= max(axis)) {
            return Math.max(max, max(axis) - moving.min(axis));
        }
        // A box already overlapping along the axis, or lying behind the move, does not limit it,
        // and a zero max passes through unchanged.
        return max;
    }

    private float min(int axis) {
        return axis == 0 ? minX : axis == 1 ? minY : minZ;
    }

    private float max(int axis) {
        return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
    }

    public float averageSideLength() {
        // Example: a 0.6 by 1.8 by 0.6 box gives 1.0.
        return (lengthX() + lengthY() + lengthZ()) / 3.0F;
    }

    public float lengthX() {
        return maxX - minX;
    }

    public float lengthY() {
        return maxY - minY;
    }

    public float lengthZ() {
        return maxZ - minZ;
    }

    @Override
    public String toString() {
        return "Box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
