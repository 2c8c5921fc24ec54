// Replacement for CloudburstMC math (not served here): only what the mod uses.
package org.cloudburstmc.math.vector;

import java.util.*;

public final class Vector3f {
    public static final Vector3f ZERO = new Vector3f(0, 0, 0);

    private final float x;
    private final float y;
    private final float z;

    private Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3f from(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    public static Vector3f from(double x, double y, double z) {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public int getFloorX() {
        return (int) Math.floor(x);
    }

    public int getFloorY() {
        return (int) Math.floor(y);
    }

    public int getFloorZ() {
        return (int) Math.floor(z);
    }

    public Vector3f add(float x, float y, float z) {
        return from(this.x + x, this.y + y, this.z + z);
    }

    public Vector3f add(Vector3f v) {
        return add(v.x, v.y, v.z);
    }

    public Vector3f sub(float x, float y, float z) {
        return from(this.x - x, this.y - y, this.z - z);
    }

    public Vector3f sub(Vector3f v) {
        return sub(v.x, v.y, v.z);
    }

    public Vector3f mul(float x, float y, float z) {
        return from(this.x * x, this.y * y, this.z * z);
    }

    public Vector3f mul(Vector3f v) {
        return mul(v.x, v.y, v.z);
    }

    public Vector3f mul(float s) {
        return from(x * s, y * s, z * s);
    }

    public Vector3f div(float s) {
        return from(x / s, y / s, z / s);
    }

    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float distanceSquared(Vector3f v) {
        return sub(v).lengthSquared();
    }

    public float distance(Vector3f v) {
        return (float) Math.sqrt(distanceSquared(v));
    }

    public float dot(Vector3f v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3f normalize() {
        float l = length();
        // Throws only at exactly zero; CloudburstMC also throws when the length is below float
        // epsilon.
        if (l == 0f) throw new ArithmeticException("Cannot normalize the zero vector");
        return from(x / l, y / l, z / l);
    }

    public Vector3i toInt() {
        return Vector3i.from(getFloorX(), getFloorY(), getFloorZ());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vector3f v && Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0 && Float.compare(z, v.z) == 0);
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
