// Replacement for CloudburstMC math (not served here): only what the mod uses.
package org.cloudburstmc.math.vector;

import java.util.*;

public final class Vector3i {
    public static final Vector3i ZERO = new Vector3i(0, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    private Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3i from(int x, int y, int z) {
        return new Vector3i(x, y, z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Vector3i add(int x, int y, int z) {
        return from(this.x + x, this.y + y, this.z + z);
    }

    public Vector3i add(Vector3i v) {
        return add(v.x, v.y, v.z);
    }

    public Vector3i sub(int x, int y, int z) {
        return from(this.x - x, this.y - y, this.z - z);
    }

    public Vector3i sub(Vector3i v) {
        return sub(v.x, v.y, v.z);
    }

    public Vector3i mul(int x, int y, int z) {
        return from(this.x * x, this.y * y, this.z * z);
    }

    public Vector3i mul(Vector3i v) {
        return mul(v.x, v.y, v.z);
    }

    public Vector3i mul(int s) {
        return from(x * s, y * s, z * s);
    }

    public Vector3i div(int s) {
        return from(x / s, y / s, z / s);
    }

    public int lengthSquared() {
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float distanceSquared(Vector3i v) {
        return sub(v).lengthSquared();
    }

    public float distance(Vector3i v) {
        return (float) Math.sqrt(distanceSquared(v));
    }

    public int dot(Vector3i v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3f toFloat() {
        return Vector3f.from((float) x, (float) y, (float) z);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vector3i v && x == v.x && y == v.y && z == v.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
